/*
 * Client-side binder proxy for the interface descriptor passed to the superclass constructor. Both
 * calls write the same four arguments in a fixed order (wrapper, module name, version, second
 * wrapper) into the parcel from w2. They send it through v2 under transaction code 2 or 3 and wrap
 * the returned strong binder back into an h3.b_2.
 */
package i3;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class i_2 extends n3.a_2 {
    public i_2(IBinder strongBinder) {
        super(strongBinder, "com.google.android.gms.dynamite.IDynamiteLoaderV2");
    }

    public final h3.b_2 x2(h3.b_2 wrapper, String moduleName, int moduleVersion, h3.b_2 extraWrapper) throws RemoteException {
        Parcel data = w2();
        n3.c_2.c(data, wrapper);
        data.writeString(moduleName);
        data.writeInt(moduleVersion);
        n3.c_2.c(data, extraWrapper);
        Parcel reply = v2(2, data);
        h3.b_2 loaded = h3.b_2.a_2.w2(reply.readStrongBinder());
        reply.recycle();
        return loaded;
    }

    public final h3.b_2 y2(h3.b_2 wrapper, String moduleName, int moduleVersion, h3.b_2 extraWrapper) throws RemoteException {
        Parcel data = w2();
        n3.c_2.c(data, wrapper);
        data.writeString(moduleName);
        data.writeInt(moduleVersion);
        n3.c_2.c(data, extraWrapper);
        Parcel reply = v2(3, data);
        h3.b_2 loaded = h3.b_2.a_2.w2(reply.readStrongBinder());
        reply.recycle();
        return loaded;
    }
}
