/*
 * Checks that e_2.a takes a File's extension from its name after the last dot. It gives the empty
 * string when the name has no dot, whatever dots its folders hold.
 */
package i6;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class e_2Test {
    @Test
    public void extensionIsThePartAfterTheLastDot() {
        assertEquals("gz", e_2.a(new File("backup/archive.tar.gz")));
    }

    @Test
    public void nameWithoutADotHasNone() {
        assertEquals("", e_2.a(new File("README")));
        assertEquals("", e_2.a(new File("releases.v2/README")));
    }
}
