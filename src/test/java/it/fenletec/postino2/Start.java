/*
 * Runs MainActivity once with a bonded classic printer whose bytes collect in printed, and prints
 * what came of one call. It prints the reply, the tones, each broadcast with its extras, and the
 * label bytes. The channel, method and arguments come from system properties, and plain turns the
 * JSON arguments into the nested maps the handlers read.
 */
package it.fenletec.postino2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on a handheld with a bonded Zebra printer and does the Dart side's part: sends the
 * method call given by -Dchannel, -Dmethod and -Dargs (JSON), then prints the reply and what the
 * activity did. The test run leaves this class out; the README shows how to call it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Handheld handheld = new Handheld();
        handheld.bondPrinter(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // No args property means null arguments. A missing channel property gives a null channel,
        // which has no handler and so gets notImplemented.
        String args = System.getProperty("args", "");
        StringBuilder reply = handheld.send(System.getProperty("channel"), System.getProperty("method"),
                args.isEmpty() ? null : plain(new JSONObject(args)));
        System.out.println("reply: " + handheld.await(reply));
        // One more second of looper time, so tones due after the reply also play before they are
        // listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("tones: " + Handheld.tones());
        for (Intent intent : shadowOf(handheld.application).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
        System.out.println("printer received: " + handheld.printed.toString(StandardCharsets.UTF_8));
        // Destroying the activity closes any print connection still open, as the destroy test
        // checks.
        handheld.controller.destroy();
    }

    /** JSON objects as the maps that Flutter's codec hands over. */
    private static Object plain(Object value) throws JSONException {
        // This works recursively: {"notice":{"barcode":"RA1"}} becomes a map whose notice entry is
        // itself a map. A JSONArray is passed on unchanged.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass on as org.json
        // parsed them.
        return value == JSONObject.NULL ? null : value;
    }
}
