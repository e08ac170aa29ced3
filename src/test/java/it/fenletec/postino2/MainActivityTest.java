/*
 * Drives MainActivity's three channels through Handheld as the Dart side would and checks the
 * effects. For the audio channel these are the tones and their timing, and for DATAWEDGE the
 * configuration broadcast. For the printer channel they are the label bytes sent over RFCOMM or in
 * GATT pieces, plus each refusal code. Timing is checked by idling the main looper to just before,
 * then just at, the moment something is due. JUnit makes a new instance per test, so each test
 * gets a fresh Handheld and pieces.
 */
package it.fenletec.postino2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.zebra.ZebraBlePrinter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String AUDIO = "postino/audio_feedback";
    private static final String DATAWEDGE = "postino/datawedge_admin";
    private static final String PRINTER = "postino/zebra_printer";

    private final Handheld handheld = new Handheld();
    /** What an LE printer received over GATT. */
    private final ByteArrayOutputStream pieces = new ByteArrayOutputStream();

    /**
     * Moves the main looper's clock forward and runs every task due by then, so millis is looper
     * time, not real time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void registeredScanPlaysTheChirp() {
        // The reply is there as soon as send returns, before any tone has played.
        assertEquals("success true",
                handheld.send(AUDIO, "playDashboardFeedback", Map.of("isRegistered", true)).toString());
        // At 169 ms only the 100 ms tone of type 24 has played. The second tone is due at 170 ms,
        // after a 70 ms gap, so one more millisecond plays it.
        idleFor(169);
        assertEquals("[24/100]", Handheld.tones());
        idleFor(1);
        assertEquals("[24/100, 25/130]", Handheld.tones());
    }

    @Test
    public void unregisteredScanWarnsAndDeliveredItemsChime() {
        // Null arguments count as an unregistered scan and give the five-tone warning, all started
        // within 720 ms.
        assertEquals("success true", handheld.send(AUDIO, "playDashboardFeedback", null).toString());
        idleFor(720);
        assertEquals("[21/220, 33/220, 21/220, 33/220, 21/260]", Handheld.tones());
        assertEquals("success true",
                handheld.send(AUDIO, "playMassActionFeedback", Map.of("isDelivered", true)).toString());
        idleFor(330);
        // The played list grows for the whole test, so the chime's four tones follow the five
        // warning tones.
        assertEquals("[21/220, 33/220, 21/220, 33/220, 21/260, 28/60, 24/70, 25/90, 25/120]", Handheld.tones());
    }

    @Test
    public void audioFailureIsReported() {
        // A string where a boolean is expected ends in the AUDIO_FEEDBACK_ERROR reply, not an
        // exception out of send.
        String reply = handheld.send(AUDIO, "playMassActionFeedback", Map.of("isDelivered", "yes")).toString();
        assertTrue(reply, reply.startsWith("error AUDIO_FEEDBACK_ERROR"));
    }

    @Test
    public void dataWedgeProfileIsConfigured() {
        // Without arguments the profile name falls back to PostinoProfile, which also ends the
        // command identifier.
        assertEquals("success true",
                handheld.send(DATAWEDGE, "applyAggressiveBarcodeAudioConfig", null).toString());
        handheld.send(DATAWEDGE, "applyAggressiveBarcodeAudioConfig", Map.of("profileName", "Giro1"));

        // There is one broadcast per call, in call order; only the second carries Giro1.
        List<Intent> sent = shadowOf(handheld.application).getBroadcastIntents();
        assertEquals(2, sent.size());
        Intent intent = sent.get(0);
        assertEquals("com.symbol.datawedge.api.ACTION", intent.getAction());
        assertEquals("native_set_config_PostinoProfile", intent.getStringExtra("COMMAND_IDENTIFIER"));
        Bundle config = intent.getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        assertEquals("PostinoProfile", config.getString("PROFILE_NAME"));
        assertEquals("true", config.getString("PROFILE_ENABLED"));
        Bundle plugin = config.getBundle("PLUGIN_CONFIG");
        assertEquals("BARCODE", plugin.getString("PLUGIN_NAME"));
        Bundle params = plugin.getBundle("PARAM_LIST");
        // The values travel as the strings "true" and "false", not as booleans, so getString reads
        // them.
        assertEquals("false", params.getString("decode_audio_feedback"));
        assertEquals("false", params.getString("decode_haptic_feedback"));
        assertEquals("false", params.getString("decode_led_feedback"));
        assertEquals("Giro1",
                sent.get(1).getBundleExtra("com.symbol.datawedge.api.SET_CONFIG").getString("PROFILE_NAME"));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // BinaryMessenger also answers notImplemented for a channel with no handler, so these
        // lines alone don't prove each channel was registered; the other tests do.
        assertEquals("notImplemented", handheld.send(AUDIO, "beep", null).toString());
        assertEquals("notImplemented", handheld.send(DATAWEDGE, "reset", null).toString());
        assertEquals("notImplemented", handheld.send(PRINTER, "status", null).toString());
    }

    @Test
    public void noticeIsPrintedOnTheBondedPrinter() throws Exception {
        // A classic device takes the RFCOMM path, so the label lands in handheld.printed.
        handheld.bondPrinter(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        StringBuilder reply = handheld.send(PRINTER, "printNotice", Map.of("notice", Map.of(
                "company", "Poste", "barcode", "RA123456789IT", "recipient", "Mario Rossi",
                "address", "Via Roma 1", "city", "Roma", "availableFrom", "01/12", "availableUntil", "15/12")));

        // This reply arrives later, so await pumps the looper and lets other threads run.
        assertEquals("success Avviso inviato alla stampante Zebra.", handheld.await(reply));
        String zpl = handheld.printed.toString(StandardCharsets.UTF_8);
        // ^CI28 comes right after ^XA, and ^PQ1 right before ^XZ.
        assertTrue(zpl, zpl.startsWith("^XA^CI28") && zpl.endsWith("^PQ1^XZ"));
        // The company is printed upper-cased.
        assertTrue(zpl, zpl.contains("^FDPOSTE^FS"));
        // The barcode becomes a ^BC field of height 90 that holds the code as given.
        assertTrue(zpl, zpl.contains("^BCN,90,Y,N,N^FDRA123456789IT^FS"));
        // The Java text's \\& is the label's \& line break, joining recipient, street and city
        // into one field.
        assertTrue(zpl, zpl.contains("^FDMario Rossi\\&Via Roma 1\\&Roma^FS"));
        // With both dates given, the notice line names both of them.
        assertTrue(zpl, zpl.contains("^FDRaccomandata in giacenza dal 01/12 al 15/12^FS"));
    }

    @Test
    public void labelFallsBackAndKeepsZplOut() throws Exception {
        handheld.bondPrinter(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // A blank company, an empty barcode, a recipient holding ^, ~ and a newline, no dates, but
        // an office phone.
        StringBuilder reply = handheld.send(PRINTER, "printNotice", Map.of("notice", Map.of(
                "company", " ", "barcode", "", "recipient", "Anna^XZ~Bi\nanchi", "officePhone", "06 123")));

        assertTrue(handheld.await(reply).startsWith("success"));
        String zpl = handheld.printed.toString(StandardCharsets.UTF_8);
        // A blank company falls back to a fixed name.
        assertTrue(zpl, zpl.contains("^FDSOCIETA ESEMPIO^FS"));
        // An empty barcode leaves out the ^BC field entirely.
        assertFalse(zpl, zpl.contains("^BC"));
        // ^ and ~ start label commands and a newline would break the field, so each becomes a
        // space; the ^XZ in the name can no longer end the label.
        assertTrue(zpl, zpl.contains("^FDAnna XZ Bi anchi^FS"));
        // Without dates the notice line stops short, and the phone follows as a second line after
        // \&.
        assertTrue(zpl, zpl.contains("^FDRaccomandata in giacenza\\&Recapito: 06 123^FS"));
    }

    /** Bonds an LE printer whose GATT offers the given service and writes into pieces. */
    private BluetoothDevice bondLePrinter(UUID service) throws Exception {
        // The LE type sends the print over GATT, which the lines below set up.
        BluetoothDevice printer = handheld.bondPrinter(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(ZebraBlePrinter.Companion.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // Every piece before this one was 20 bytes long; the last may be shorter.
                assertEquals(pieces.size() / 20 * 20, pieces.size());
                assertTrue(value.length <= 20);
                // For example, a 45-byte label arrives as 20, 20 and 5 bytes; the 5 passes because
                // 40 bytes, a multiple of 20, came before it.
                pieces.writeBytes(value);
                return super.setValue(value);
            }
        });
        // Runs when the app opens a GATT connection to this device and makes the service
        // discoverable on that connection.
        shadowOf(printer).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(gattService));
        return printer;
    }

    @Test
    public void noticeIsPrintedOverGattInTwentyBytePieces() throws Exception {
        BluetoothDevice printer = bondLePrinter(ZebraBlePrinter.Companion.getServiceUuid());
        StringBuilder reply = handheld.send(PRINTER, "printNotice", Map.of("notice", Map.of("barcode", "RA1")));
        // send returns first; the connection is reported only now.
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // The reply is due exactly 500 ms of looper time after the connection: nothing at 499 ms,
        // success at 500 ms.
        idleFor(499);
        assertEquals("", reply.toString());
        idleFor(1);
        assertEquals("success Avviso inviato alla stampante Zebra BLE.", reply.toString());
        String zpl = pieces.toString(StandardCharsets.UTF_8);
        assertTrue(zpl, zpl.startsWith("^XA") && zpl.endsWith("^XZ") && zpl.contains("^FDRA1^FS"));
        // The GATT connection is closed once the print is done.
        assertTrue(shadowOf(shadowOf(printer).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void deviceWithoutTheZebraServiceIsRefused() throws Exception {
        // Any service other than the printer's own counts as not found.
        BluetoothDevice printer = bondLePrinter(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        StringBuilder reply = handheld.send(PRINTER, "printNotice", Map.of());
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // This error comes without any idling, straight from the connection change.
        assertTrue(reply.toString(), reply.toString().startsWith("error ZEBRA_BLE_SERVICE_NOT_FOUND"));
        assertEquals(0, pieces.size());
        // A refused device is not saved under printer_address.
        assertNull(handheld.activity.getSharedPreferences("zebra_ble", 0).getString("printer_address", null));
    }

    @Test
    public void scanThatFindsNoPrinterGivesUpAfterTwelveSeconds() {
        // No printer is bonded, so the failure is due at exactly 12 000 ms of looper time.
        StringBuilder reply = handheld.send(PRINTER, "printNotice", null);
        idleFor(11_999);
        assertEquals("", reply.toString());
        idleFor(1);
        assertTrue(reply.toString(), reply.toString().startsWith("error PRINTER_NOT_FOUND"));
    }

    @Test
    public void printIsRefusedWhenItCannotStart() throws Exception {
        handheld.bondPrinter(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(handheld.adapter).setEnabled(false);
        assertTrue(handheld.send(PRINTER, "printNotice", null).toString().startsWith("error BLUETOOTH_DISABLED"));

        shadowOf(handheld.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The adapter is still off here, yet the permission error wins, so permission is checked
        // before the adapter.
        assertTrue(handheld.send(PRINTER, "printNotice", null).toString()
                .startsWith("error BLUETOOTH_PERMISSION_REQUIRED"));

        shadowOf(handheld.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(handheld.adapter).setEnabled(true);
        // With both restored, the print starts and waits, so the reply stays empty and a second
        // call is refused while it runs.
        assertEquals("", handheld.send(PRINTER, "printNotice", null).toString());
        assertTrue(handheld.send(PRINTER, "printNotice", null).toString().startsWith("error PRINT_IN_PROGRESS"));
    }

    @Test
    public void destroyDisconnectsARunningPrint() throws Exception {
        BluetoothDevice printer = handheld.bondPrinter(BluetoothDevice.DEVICE_TYPE_LE);
        handheld.send(PRINTER, "printNotice", null);
        // send alone opens the GATT connection to the bonded LE printer. No connection change is
        // simulated, so the print is still running.
        BluetoothGatt gatt = shadowOf(printer).getBluetoothGatts().get(0);
        assertFalse(shadowOf(gatt).isClosed());

        // destroy runs pause, stop and destroy; the open connection must be closed and the
        // activity's printer field cleared.
        handheld.controller.destroy();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(handheld.activity.printer);
    }
}
