// Stand-in for Google Play services' parcel helper, under the shrunk name that i3.i_2 uses.
package n3;

import android.os.IInterface;
import android.os.Parcel;

public final class c_2 {
    public static void c(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
