// Stand-in for Google Play services' object wrapper interface, under the shrunk name in i3.i_2's
// signatures: an object passed across a binder.
package h3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface b_2 extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    /** The wrapper's stub: the binder that stands for it in this process. */
    abstract class a_2 extends Binder implements b_2 {
        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The wrapper behind a binder: the local one where it is in this process, else a proxy. */
        public static b_2 w2(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof b_2 ? (b_2) local : () -> binder;
        }
    }
}
