/*
 * Builds a Robolectric handheld for the activity tests and Start. Permissions, the LE feature and
 * an enabled adapter are set before setup() creates and resumes MainActivity, so the activity sees
 * them from its first call. Tests then bond a printer if they need one and call send. They either
 * idle the main looper themselves or let await do it until the reply StringBuilder fills. Tones
 * and broadcasts are read afterwards from Robolectric's shadows.
 */
package it.fenletec.postino2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import printer.zebra.ZebraBlePrinter;

/**
 * The handheld around the app, for the tests and the start: MainActivity started by its Android
 * host, Bluetooth on with the permissions granted, and the Dart side's calls sent through the
 * Flutter stand-in. Robolectric's Bluetooth shadows stand in for the Zebra printer.
 */
final class Handheld {
    /**
     * The application that the activity, the granted permissions and the recorded broadcasts all
     * share.
     */
    final Application application = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** What a classic printer received over RFCOMM. */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    Handheld() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        // setup() runs create, start, post-create, resume and visible. FlutterActivity's onCreate
        // makes the engine and registers the channels there, so send works as soon as the
        // constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Bonds a Zebra printer of the given device type; a classic one prints into printed. */
    BluetoothDevice bondPrinter(int type) throws IOException {
        // getRemoteDevice needs a valid hardware address format; the name and type set next are
        // what the app sees.
        BluetoothDevice printer = adapter.getRemoteDevice("AC:3F:A4:12:34:56");
        shadowOf(printer).setName("ZQ510");
        shadowOf(printer).setType(type);
        // Replaces the bonded set, so this printer is the only bonded device.
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        // Fixes the output stream of the RFCOMM socket for the UUID from getSppUuid, so bytes
        // written to it go into printed instead of a pipe.
        shadowOf(printer.createRfcommSocketToServiceRecord(ZebraBlePrinter.Companion.getSppUuid()))
                .setOutputStream(new PipedOutputStream() {
                    @Override
                    public void write(byte[] bytes, int offset, int length) {
                        printed.write(bytes, offset, length);
                    }
                });
        return printer;
    }

    /** The tones played so far, as type/duration in ms. */
    static String tones() {
        // Gives, for example, "[24/100, 25/130]": each tone's type, then its duration in
        // milliseconds, in play order.
        return ShadowToneGenerator.getPlayedTones().stream()
                .map(tone -> tone.type() + "/" + tone.duration().toMillis())
                .collect(Collectors.toList()).toString();
    }

    /** Sends a method call as the Dart side does; the reply fills the returned text. */
    StringBuilder send(String channel, String method, Object arguments) {
        // The handler may answer before send returns, as the audio channel does, or later. The
        // StringBuilder stays empty until one of the three callbacks appends.
        StringBuilder reply = new StringBuilder();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.append("success ").append(result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        // Only the code and message are kept, e.g. "error PRINTER_NOT_FOUND …";
                        // details are dropped.
                        reply.append("error ").append(code).append(' ').append(message);
                    }

                    @Override
                    public void notImplemented() {
                        reply.append("notImplemented");
                    }
                });
        return reply;
    }

    /** Runs the main looper, while background threads work, until the reply has come. */
    String await(StringBuilder reply) throws InterruptedException {
        // At most 600 rounds, each 100 ms of looper time plus a 10 ms real sleep so worker threads
        // can run. That is about 60 s of looper time, after which the empty text is returned if no
        // reply came.
        for (int step = 0; reply.length() == 0 && step < 600; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return reply.toString();
    }
}
