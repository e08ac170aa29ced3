/*
 * Checks how i3.i_2 calls a remote loader. A Binder subclass plays the remote end: it reads the
 * parcel that i_2 builds, records each field, then replies with a module binder. x2 and y2 differ
 * in the transaction code, and the tests also check how the reply binder comes back as a b_2.
 */
package i3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import h3.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class i_2Test {
    /** A remote loader: reads the call as the real service does and answers with the loaded wrapper. */
    private static final class Loader extends Binder {
        final IBinder loaded;
        /**
         * Set by onTransact: 2 for x2 and 3 for y2 in these tests.
         */
        int code;
        IBinder wrapper;
        String moduleName;
        int moduleVersion;
        IBinder extraWrapper;

        Loader(IBinder loaded) {
            this.loaded = loaded;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws SecurityException unless the parcel starts with this descriptor's token, so a
            // call on the wrong interface fails the test instead of being misread.
            data.enforceInterface("com.google.android.gms.dynamite.IDynamiteLoaderV2");
            this.code = code;
            // The reads must follow i_2's write order: wrapper binder, module name, version, then
            // the second wrapper.
            wrapper = data.readStrongBinder();
            moduleName = data.readString();
            moduleVersion = data.readInt();
            extraWrapper = data.readStrongBinder();
            // Written first because the caller reads the exception header before the loaded
            // binder.
            reply.writeNoException();
            reply.writeStrongBinder(loaded);
            return true;
        }
    }

    @Test
    public void loadsAModule() throws Exception {
        // a_2 attaches itself under the wrapper descriptor, so its binder maps back to this very
        // object in this process, which is why assertSame holds.
        b_2 module = new b_2.a_2() {};
        Loader loader = new Loader(module.asBinder());
        b_2 context = new b_2.a_2() {};

        assertSame(module, new i_2(loader).x2(context, "com.example.maps", 7, null));
        assertEquals(2, loader.code);
        assertSame(context.asBinder(), loader.wrapper);
        assertEquals("com.example.maps", loader.moduleName);
        assertEquals(7, loader.moduleVersion);
        assertNull(loader.extraWrapper);
    }

    @Test
    public void secondFormSendsCodeThreeAndWrapsAForeignBinder() throws Exception {
        // A plain Binder has no wrapper interface attached, so the reply comes back wrapped in a
        // new proxy whose asBinder gives this binder back.
        Binder remoteModule = new Binder();
        Loader loader = new Loader(remoteModule);
        b_2 context = new b_2.a_2() {};
        b_2 extra = new b_2.a_2() {};

        b_2 loaded = new i_2(loader).y2(context, "com.example.maps", 3, extra);
        assertEquals(3, loader.code);
        assertSame(context.asBinder(), loader.wrapper);
        assertSame(extra.asBinder(), loader.extraWrapper);
        assertSame(remoteModule, loaded.asBinder());
    }
}
