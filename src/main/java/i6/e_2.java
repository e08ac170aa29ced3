package i6;

import java.io.File;

import l6.k_2;

import t6.p_2;

public class e_2 extends d_2 {
    public static final String a(File file) {
        k_2.e(file, "<this>");
        // Uses the file name, not the full path, so dots in directory names never count.
        String name = file.getName();
        k_2.d(name, "getName(...)");
        return p_2.L(name, '.', "");
    }
}
