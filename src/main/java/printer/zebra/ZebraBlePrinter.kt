/*
 * Prints a fixed-layout ZPL notice on a Zebra printer over Bluetooth and reports the result
 * through onSuccess or onError. print() turns a map of notice fields into a ZPL label, encodes it
 * as UTF-8, splits it into 20-byte chunks, and then picks a route: a saved address, a bonded
 * printer found by name, or a 12-second BLE scan. Over BLE, the GATT callbacks find the print
 * characteristic and send one chunk for each acknowledged write. Over classic Bluetooth, a worker
 * thread writes every chunk to an RFCOMM socket and posts the outcome back to the main-thread
 * handler. The "zebra_ble" preferences remember the printer address and transport between runs,
 * while the finished and closing flags are never reset, so each instance serves one print.
 */
package printer.zebra

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Callers build one instance per print and call print(). onError receives a short code such as
 * BLE_WRITE_FAILED together with a user-facing message.
 */
class ZebraBlePrinter(
    private val context: Context,
    private val onSuccess: (String) -> Unit,
    private val onError: (String, String) -> Unit
) {
    companion object {
        /**
         * The advertised service that marks a printer during the scan, and the GATT service that
         * must contain characteristicUuid before any data is written.
         */
        val serviceUuid: UUID = UUID.fromString("38eb4a80-c570-11e3-9507-0002a5d5c51b")
        val characteristicUuid: UUID = UUID.fromString("38eb4a82-c570-11e3-9507-0002a5d5c51b")
        /**
         * Passed to createRfcommSocketToServiceRecord on both classic paths.
         */
        val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Bound to the main looper, so the scan timeout, the posted outcomes and the delayed retries
     * all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Collects the address of every scan result, including devices that are then skipped.
     */
    private val seenAddresses = linkedSetOf<String>()
    /**
     * Kept as a field so that stopScan and disconnectAll can cancel this exact Runnable with
     * removeCallbacks.
     */
    private val scanTimeout = Runnable { onPrinterNotFound() }
    private var scanCallback: ScanCallback? = null

    private var gatt: BluetoothGatt? = null
    private var socket: BluetoothSocket? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * The label bytes in 20-byte slices. The BLE path writes them one at a time, and the RFCOMM
     * paths write them all back to back.
     */
    private var chunks: List<ByteArray> = emptyList()
    /**
     * Index of the next chunk to write over GATT. sendPrintData resets it to 0, and
     * onCharacteristicWrite advances it.
     */
    private var chunkIndex = 0
    /**
     * Set by the first outcome. finishSuccess and finishFailure return early once it is true, so
     * later callbacks cannot report a second result.
     */
    private var finished = false
    /**
     * Lets the fallback to the bonded printer happen only on the first failed GATT connection of
     * this instance.
     */
    private var closing = false

    private fun getBluetoothAdapter(): BluetoothAdapter? = bluetoothManager.getAdapter()

    /**
     * The name matches on a case-insensitive "ZQ51" substring or on the anchored regex. The regex
     * needs the whole trimmed name to be 3–6 uppercase letters followed by at least 6 uppercase
     * letters or digits. For example, "ABCD123456" matches, but "abcd123456" does not.
     */
    private fun isPrinterName(rawName: String): Boolean {
        val name = rawName.trim()
        return name.contains("ZQ510", ignoreCase = true) ||
                name.contains("ZQ51", ignoreCase = true) ||
                Regex("^[A-Z]{3,6}[A-Z0-9]{6,}$").containsMatchIn(name)
    }

    /**
     * Legge un campo dalla mappa, usa il valore predefinito se è vuoto,
     * rimuove i caratteri di controllo ZPL e tronca alla lunghezza massima.
     */
    private fun getMapField(
        values: Map<String, Any?>,
        key: String,
        default: String,
        maxLength: Int
    ): String {
        // A null or missing key gives an empty string, so the default applies. Example: "  a^b  "
        // with maxLength 40 is trimmed to "a^b" and becomes "a b". Truncation happens after
        // sanitizing.
        val value = values[key]?.toString()?.trim().orEmpty()
        return sanitizeText(value.ifBlank { default }).take(maxLength)
    }

    /**
     * Returns the message to show, or null when the runtime permissions needed for scanning are
     * granted. API 31 and later need BLUETOOTH_SCAN plus BLUETOOTH_CONNECT, and older releases
     * need fine location.
     */
    private fun checkPermissions(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scan = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
            val connect = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            if (scan != PackageManager.PERMISSION_GRANTED || connect != PackageManager.PERMISSION_GRANTED) {
                "Autorizza i dispositivi nelle vicinanze e riprova."
            } else null
        } else {
            val location = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            if (location != PackageManager.PERMISSION_GRANTED) {
                "Autorizza la posizione, necessaria per cercare la stampante BLE."
            } else null
        }
    }

    /**
     * Entry point. All the work after the checks in sendPrintData is asynchronous, and the result
     * arrives only through the constructor callbacks.
     */
    fun print(notice: Map<String, Any?>) {
        sendPrintData(buildLabel(notice))
    }

    /**
     * autoConnect is false, so the connection is attempted once directly rather than waited on in
     * the background. The same gattCallback serves the saved, bonded and scanned devices.
     */
    @SuppressLint("MissingPermission")
    private fun connectGatt(device: BluetoothDevice) {
        gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The handler delivers the GATT callbacks on the main thread, where the other outcomes
            // and disconnectAll run too. This parameter exists from API 26.
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No handler is passed below API 26, so the GATT callbacks arrive on a thread chosen
            // by the system.
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            device.connectGatt(context, false, gattCallback)
        }
    }

    /**
     * Public so the owner can stop everything, and also called by every finish path. Each release
     * sits in runCatching, so one failure does not skip the rest. The method stays harmless when
     * called twice, because every field it clears is null-checked.
     */
    @SuppressLint("MissingPermission")
    fun disconnectAll() {
        handler.removeCallbacks(scanTimeout)
        // The callback is needed to stop the matching scan, and nulling it makes a later stopScan
        // return early.
        scanCallback?.let { runCatching { getBluetoothAdapter()?.bluetoothLeScanner?.stopScan(it) } }
        scanCallback = null
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        closeSocket()
    }

    /**
     * Shared by the main thread and the RFCOMM worker threads. The socket is closed and cleared
     * both in their finally blocks and in disconnectAll.
     */
    private fun closeSocket() {
        runCatching { socket?.close() }
        socket = null
    }

    /**
     * RFCOMM connect and write calls block, so they run on a new thread instead of the main
     * thread.
     */
    @SuppressLint("MissingPermission")
    private fun printOverClassicAsync(device: BluetoothDevice) {
        Thread { printOverClassic(device) }.start()
    }

    @SuppressLint("MissingPermission")
    private fun printOverClassic(device: BluetoothDevice) {
        try {
            // An active discovery slows down RFCOMM connections, so it is cancelled before
            // connecting.
            getBluetoothAdapter()?.cancelDiscovery()
            val classicSocket = device.createRfcommSocketToServiceRecord(sppUuid)
            socket = classicSocket
            // Blocks until the socket is connected. A failure throws and is reported as
            // CLASSIC_PRINT_FAILED.
            classicSocket.connect()
            val output = classicSocket.outputStream
            chunks.forEach { output.write(it) }
            output.flush()
            // Waits before the finally block closes the socket, giving the printer time to take
            // the buffered label.
            Thread.sleep(1500)
            // Posted so the outcome, and the disconnectAll it triggers, run on the main thread
            // like the BLE outcomes.
            handler.post { finishSuccess("Avviso inviato alla stampante Zebra.") }
        } catch (error: Exception) {
            Log.e("ZebraBlePrinter", "Stampa tramite Bluetooth associato non riuscita", error)
            handler.post {
                finishFailure("CLASSIC_PRINT_FAILED", "Connessione alla stampante associata non riuscita.")
            }
        } finally {
            closeSocket()
        }
    }

    /**
     * Builds one ZPL label, 800 dots wide and 2400 long, from the notice map. Every field passes
     * through getMapField, so it cannot carry the ZPL command characters or the \& line break into
     * the label.
     */
    private fun buildLabel(notice: Map<String, Any?>): String {
        val company = getMapField(notice, "company", "SOCIETA ESEMPIO", 40).uppercase()
        val companyLine2 = ""

        val customerCode = getMapField(notice, "customerCode", "", 30)
        // The barcode value also has spaces and non-ASCII characters removed, leaving only
        // printable ASCII for the Code 128 field.
        val barcode = stripUnsafeChars(getMapField(notice, "barcode", "", 80))
        val recipient = getMapField(notice, "recipient", "", 120)
        val address = getMapField(notice, "address", "", 150)
        val city = getMapField(notice, "city", "", 120)
        val printedAt = getMapField(notice, "printedAt", "", 40)
        val availableFrom = getMapField(notice, "availableFrom", "", 30)
        val availableUntil = getMapField(notice, "availableUntil", "", 30)
        val officeName = getMapField(notice, "officeName", "", 100)
        val officeAddress = getMapField(notice, "officeAddress", "", 180)
        val officePhone =
            getMapField(notice, "officePhone", "", 60)
        val officeHours =
            getMapField(notice, "officeHours", "", 180)
        // Non-blank parts are joined with ZPL's \& line break, which starts a new line inside the
        // ^FB field block below.
        val destination = listOf(recipient, address, city)
            .filter { it.isNotBlank() }
            .joinToString("\\&")
        // The first line always appears: it is the plain text when both dates are blank, and
        // otherwise it includes the dates. Office lines are added only when their fields are
        // filled, and blank entries are filtered out before joining.
        val note = listOf(
            if (availableFrom.isBlank() && availableUntil.isBlank()) {
                "Raccomandata in giacenza"
            } else {
                "Raccomandata in giacenza dal $availableFrom al $availableUntil"
            },
            if (officeName.isBlank()) companyLine2
            else "c/o $officeName",
            officeAddress,
            if (officePhone.isNotBlank()) "Recapito: $officePhone" else companyLine2,
            officeHours
        ).filter { it.isNotBlank() }.joinToString("\\&")

        return buildString {
            append("^XA")
            // ^CI28 tells the printer the field data is UTF-8, matching the encoding used by
            // sendPrintData.
            append("^CI28")
            append("^PW800")
            append("^LL2400")
            append("^LH0,0")
            append("^PON")
            // An outer frame drawn 20 dots inside the page, 760×2340 with a 2-dot border. The
            // horizontal rules below reuse the same x and width.
            append("^FO20,20^GB760,2340,2^FS")
            append("^FO40,55^A0N,34,34^FB720,1,0,C,0^FD${company}^FS")
            append("^FO40,105^A0N,43,43^FB720,1,0,C,0^FDAVVISO GIACENZA^FS")
            append("^FO40,160^A0N,43,43^FB720,1,0,C,0^FDRACCOMANDATA^FS")
            append("^FO20,230^GB760,0,2^FS")
            append("^FO35,248^A0N,22,22^FDCOD. CLIENTE:^FS")
            append("^FO260,245^A0N,30,30^FD$customerCode^FS")
            append("^FO20,295^GB760,0,2^FS")
            append("^FO35,313^A0N,22,22^FDRACCOMANDATA NUMERO^FS")
            // When the barcode is blank, the area up to the rule at y=515 stays empty instead of
            // holding an empty barcode field.
            if (barcode.isNotBlank()) {
                // Code 128 (^BCN)
                append("^BY3,2,90")
                append("^FO105,355^BCN,90,Y,N,N^FD$barcode^FS")
            }
            append("^FO20,515^GB760,0,2^FS")
            append("^FO35,533^A0N,22,22^FDDESTINATARIO:^FS")
            // The ^FB block is 690 dots wide, centred, and holds up to 7 lines with 6 extra dots
            // between lines. The \& breaks from destination therefore give separate lines.
            append("^FO55,585^A0N,31,31^FB690,7,6,C,0^FD$destination^FS")
            append("^FO20,825^GB760,0,2^FS")
            append("^FO35,843^A0N,22,22^FDDATA ORA:^FS")
            append("^FO225,840^A0N,29,29^FD$printedAt^FS")
            append("^FO20,895^GB760,0,2^FS")
            append("^FO35,913^A0N,22,22^FDUFFICIO GIACENZA:^FS")
            // Righe dell'ufficio di giacenza, centrate.
            append("^FO45,955^A0N,24,24^FB710,12,7,C,0^FD$note^FS")
            append("^FO20,1370^GB760,0,2^FS")
            append("^FO35,1388^A0N,22,22^FDDELEGA:^FS")
            // Campi da compilare a mano sulle righe sottostanti.
            append("^FO45,1430^A0N,23,23^FDIl/La sottoscritto/a^FS")
            append("^FO290,1455^GB430,0,1^FS")
            append("^FO45,1495^A0N,23,23^FDdoc. d'identita^FS")
            append("^FO235,1520^GB485,0,1^FS")
            append("^FO45,1560^A0N,23,23^FDDELEGA il Sig./Sig.ra^FS")
            append("^FO300,1585^GB420,0,1^FS")
            append("^FO45,1625^A0N,23,23^FDdoc. d'identita^FS")
            append("^FO235,1650^GB485,0,1^FS")
            append("^FO45,1690^A0N,22,22^FB700,8,6,L,0^FD")
            append("La consegna puo essere effettuata nelle mani del destinatario o di un'altra persona provvista di delega scritta e di un documento d'identita valido del delegante. All'atto della consegna dovra essere fornita copia del documento d'identita del delegante.")
            append("^FS")
            append("^FO45,1945^A0N,26,26^FB700,1,0,C,0^FDIl delegante^FS")
            append("^FO150,2050^GB500,0,1^FS")
            append("^FO150,2060^A0N,20,20^FB500,1,0,C,0^FD(luogo e data)^FS")
            append("^FO150,2180^GB500,0,1^FS")
            append("^FO150,2190^A0N,20,20^FB500,1,0,C,0^FD(firma leggibile)^FS")
            // ^PQ1 prints one copy, and ^XZ closes the format that was opened with ^XA.
            append("^PQ1")
            append("^XZ")
        }
    }

    /**
     * Checks run in order: permissions, adapter presence, adapter enabled, and BLE support. The
     * first one that fails ends the attempt through finishFailure.
     */
    private fun sendPrintData(data: String) {
        checkPermissions()?.let { message ->
            finishFailure("BLUETOOTH_PERMISSION_REQUIRED", message)
            return
        }

        val adapter = getBluetoothAdapter()
        if (adapter == null) {
            finishFailure("BLUETOOTH_UNAVAILABLE", "Bluetooth non disponibile sul dispositivo.")
            return
        }
        if (!adapter.isEnabled) {
            finishFailure("BLUETOOTH_DISABLED", "Attiva il Bluetooth e riprova.")
            return
        }
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finishFailure("BLE_UNAVAILABLE", "Bluetooth Low Energy non supportato.")
            return
        }

        // Example: a 45-byte label becomes chunks of 20, 20 and 5 bytes. Over BLE this means three
        // acknowledged writes.
        chunks = data.toByteArray(StandardCharsets.UTF_8).asList().chunked(20).map { it.toByteArray() }
        chunkIndex = 0

        // Se una stampante è già stata salvata, si riusa il suo indirizzo senza una nuova ricerca.
        val savedAddress = context.getSharedPreferences("zebra_ble", Context.MODE_PRIVATE)
            .getString("printer_address", null)
        // The classic path runs when the stored transport is "classic" or the device reports
        // itself as classic-only. Every other saved device goes through GATT.
        if (!savedAddress.isNullOrBlank()) {
            try {
                // Throws IllegalArgumentException for a malformed address. The catch clears both
                // keys and falls through to the bonded-device lookup.
                val savedDevice = adapter.getRemoteDevice(savedAddress)
                val transport = context.getSharedPreferences("zebra_ble", Context.MODE_PRIVATE)
                    .getString("transport", null)
                if (transport == "classic" ||
                    savedDevice.type == BluetoothDevice.DEVICE_TYPE_CLASSIC
                ) {
                    printOverClassicAsync(savedDevice)
                } else {
                    connectGatt(savedDevice)
                }
                return
            } catch (error: IllegalArgumentException) {
                context.getSharedPreferences("zebra_ble", Context.MODE_PRIVATE)
                    .edit().remove("printer_address").remove("transport").apply()
            }
        }

        // Takes the first bonded device whose name passes isPrinterName. Its address and transport
        // are saved, so the next print starts from the saved-address branch.
        val bondedPrinter = adapter.bondedDevices.firstOrNull { isPrinterName(it.name.orEmpty()) }
        if (bondedPrinter != null) {
            val transport =
                if (bondedPrinter.type == BluetoothDevice.DEVICE_TYPE_CLASSIC) "classic" else "ble"
            context.getSharedPreferences("zebra_ble", Context.MODE_PRIVATE)
                .edit()
                .putString("printer_address", bondedPrinter.address)
                .putString("transport", transport)
                .apply()
            if (transport == "classic") {
                printOverClassicAsync(bondedPrinter)
            } else {
                connectGatt(bondedPrinter)
            }
            return
        }

        // Reached only when there is no usable saved address and no bonded printer with a matching
        // name.
        startBleScan(adapter)
    }

    /**
     * Removes the ZPL command prefixes ^ and ~, the backslash that starts \& line breaks, and the
     * line endings, so text stays within its own field.
     */
    private fun sanitizeText(value: String): String {
        return value.replace("^", " ")
            .replace("~", " ")
            .replace("\\", " ")
            .replace("\r", " ")
            .replace("\n", " ")
    }

    /**
     * Tiene solo i caratteri ASCII stampabili, esclusi i caratteri di comando ZPL '^' e '~'.
     */
    private fun stripUnsafeChars(value: String): String {
        // Example: "AB^1 é~2" becomes "AB12", because the space, é, ^ and ~ all fall outside the
        // allowed set.
        return buildString {
            value.forEach { character ->
                if (character.code in 33..126 && character != '^' && character != '~') {
                    append(character)
                }
            }
        }
    }

    /**
     * Also used as the retry after the classic fallback. A fresh callback is created on each call
     * and stored in scanCallback, so stopScan can end it.
     */
    @SuppressLint("MissingPermission")
    private fun startBleScan(adapter: BluetoothAdapter) {
        // This is null when Bluetooth is off, and the attempt then fails at once.
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            finishFailure("BLE_SCANNER_UNAVAILABLE", "Scanner BLE non disponibile.")
            return
        }

        val callback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                finishFailure("BLE_SCAN_FAILED", "Ricerca stampante BLE non riuscita (codice $errorCode).")
            }

            @SuppressLint("MissingPermission")
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The advertised name is preferred, and the cached device name is used when it is
                // blank. Reading the device name is wrapped in runCatching because it can throw.
                val record = result.scanRecord
                val serviceUuids = record?.serviceUuids.orEmpty()
                val advertisedName = record?.deviceName.orEmpty()
                val deviceName = runCatching { result.device.name.orEmpty() }.getOrDefault("")
                val name = advertisedName.ifBlank { deviceName }
                val hasPrintService = serviceUuids.contains(ParcelUuid(serviceUuid))
                val hasPrinterName = isPrinterName(name)

                seenAddresses.add(result.device.address)
                // Results that show neither the print service nor a matching name are skipped, and
                // the scan continues until a match or the timeout.
                if (!hasPrintService && !hasPrinterName) return

                // The scan is stopped before connecting, so later results for the same or other
                // devices cannot start a second connection. Only the address is saved here, and
                // the transport key is left unchanged.
                stopScan()
                context.getSharedPreferences("zebra_ble", Context.MODE_PRIVATE)
                    .edit()
                    .putString("printer_address", result.device.address)
                    .apply()
                connectGatt(result.device)
            }
        }

        scanCallback = callback
        // Posted before the scan starts. If no result matches within 12 seconds, onPrinterNotFound
        // reports PRINTER_NOT_FOUND.
        handler.postDelayed(scanTimeout, 12_000)
        // A null filter list scans every device. Low-latency mode trades power for faster
        // discovery within the 12-second window.
        scanner.startScan(
            null,
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build(),
            callback
        )
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        handler.removeCallbacks(scanTimeout)
        // Clearing the field first makes a second call return here, without stopping the scan
        // twice.
        val callback = scanCallback ?: return
        scanCallback = null

        try {
            getBluetoothAdapter()?.bluetoothLeScanner?.stopScan(callback)
        } catch (_: Throwable) {
            // E' sufficiente aver annullato il callback locale.
        }
    }

    /**
     * Drives the BLE transfer: connect, then discover services, then a chain of writes. Each step
     * triggers the next from its callback, and the final step sets finished.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any non-success status counts as a failed connection, whatever newState reports.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Indirizzo salvato non più valido: azzerato per tornare alla ricerca.
                context.getSharedPreferences("zebra_ble", Context.MODE_PRIVATE)
                    .edit().remove("printer_address").apply()
                // Al primo errore non si mostra subito il messaggio: si ritenta una volta
                // passando dal collegamento associato.
                if (!closing) {
                    closing = true
                    runCatching { gatt.close() }
                    // Clears the field only if it still holds this connection, so a newer
                    // connection is not dropped.
                    if (this@ZebraBlePrinter.gatt === gatt) {
                        this@ZebraBlePrinter.gatt = null
                    }
                    // When the adapter is still on, the classic fallback takes over and no error
                    // is reported yet. Otherwise execution reaches BLE_CONNECTION_FAILED below.
                    getBluetoothAdapter()?.takeIf { it.isEnabled }?.let { freshAdapter ->
                        connectBondedAsync(freshAdapter)
                        return
                    }
                }
                finishFailure("BLE_CONNECTION_FAILED", "Connessione alla stampante non riuscita (codice $status).")
                return
            }
            // Once the last chunk has been handled, finished is already true, so a disconnect
            // during the final 500 ms delay is not reported as a failure.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!finished) {
                    finishFailure("BLE_DISCONNECTED", "La stampante si è disconnessa prima della stampa.")
                }
                return
            }
            if (newState != BluetoothProfile.STATE_CONNECTED) return
            // discoverServices returns false when the request cannot be queued. When it is
            // accepted, the next step happens in onServicesDiscovered.
            if (!gatt.discoverServices()) {
                finishFailure("BLE_SERVICE_DISCOVERY_FAILED", "Impossibile cercare i servizi della stampante.")
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishFailure("BLE_SERVICE_DISCOVERY_FAILED", "Ricerca servizi non riuscita (codice $status).")
                return
            }
            // Both the service and its characteristic must exist; a missing one ends the attempt.
            val foundCharacteristic = gatt.getService(serviceUuid)
                ?.getCharacteristic(characteristicUuid)
            if (foundCharacteristic == null) {
                // Il dispositivo trovato non espone la stampante giusta: azzera l'indirizzo
                // salvato così la prossima stampa non tenta più la stessa connessione inutile.
                context.getSharedPreferences("zebra_ble", Context.MODE_PRIVATE)
                    .edit().remove("printer_address").apply()
                finishFailure(
                    "ZEBRA_BLE_SERVICE_NOT_FOUND",
                    "Il dispositivo trovato non espone il servizio di stampa Zebra BLE."
                )
                return
            }
            // Stored for writeNextChunk, which starts at chunkIndex 0 as reset by sendPrintData.
            characteristic = foundCharacteristic
            writeNextChunk(gatt)
        }

        // With WRITE_TYPE_DEFAULT, each write waits for this acknowledgement before the next chunk
        // is sent, so only one write is in flight at a time.
        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishFailure("BLE_WRITE_FAILED", "Invio alla stampante non riuscito (codice $status).")
                return
            }
            // Example: with 3 chunks, the third acknowledgement brings chunkIndex to 3, and
            // writeNextChunk then takes its completion branch.
            chunkIndex++
            writeNextChunk(gatt)
        }
    }

    // Tentativo tramite la stampante associata (RFCOMM), eseguito fuori dal thread principale.
    private fun connectBondedAsync(adapter: BluetoothAdapter) {
        // Connecting to the socket and the getvar polling block for seconds, so they run off the
        // main thread.
        Thread { connectBondedClassic(adapter) }.start()
    }

    /**
     * Runs on a worker thread after the first GATT failure. The printer's BLE support decides the
     * route: with BLE it is switched to dual mode and a new BLE scan follows; without BLE the
     * label is printed over RFCOMM.
     */
    @SuppressLint("MissingPermission")
    private fun connectBondedClassic(adapter: BluetoothAdapter) {
        // Uses the same name test as sendPrintData, so it finds the same bonded printer when one
        // exists.
        val bonded = adapter.bondedDevices.firstOrNull { isPrinterName(it.name.orEmpty()) }
        if (bonded == null) {
            // Nessuna stampante associata: si passa a una nuova ricerca BLE.
            handler.post { retryBleScanPost(adapter) }
            return
        }
        var needsBleRetry = false
        try {
            adapter.cancelDiscovery()
            val classicSocket = bonded.createRfcommSocketToServiceRecord(sppUuid)
            socket = classicSocket
            classicSocket.connect()
            val raw = classicSocket.outputStream
            val rawIn = classicSocket.inputStream
            // Each query waits up to 2 seconds for a reply, so these four queries alone can take
            // up to 8 seconds.
            val model = queryPrinterVar(raw, rawIn, "device.product_name_submodel")
            val firmware = queryPrinterVar(raw, rawIn, "appl.name")
            val bleFeature = queryPrinterVar(raw, rawIn, "device.feature.bluetooth_le")
            val currentMode = queryPrinterVar(raw, rawIn, "bluetooth.le.controller_mode")
            // Replies come with surrounding quotes, for example "\"not present\"", which becomes
            // not present and selects the RFCOMM print branch. A blank reply after a timeout
            // matches neither value and takes the BLE branch.
            val bleSupported = bleFeature
                .trim()
                .trim('"')
                .lowercase()
            // Any reply other than the two "absent" values is treated as meaning the printer has
            // BLE.
            if (bleSupported != "not present" && bleSupported != "not available") {
                // La stampante ha il BLE: abilita la radio in modalità "both" e poi ritenta la ricerca BLE.
                val setVarModeBoth = "! U1 setvar \"bluetooth.le.controller_mode\" \"both\"\r\n"
                writeAscii(raw, setVarModeBoth)
                // The pauses give the printer time to apply the setting before it is queried and
                // before the socket closes in the finally block.
                Thread.sleep(1_500)
                val verified = queryPrinterVar(raw, rawIn, "bluetooth.le.controller_mode")
                Thread.sleep(1_500)
                needsBleRetry = true
            } else {
                context.getSharedPreferences("zebra_ble", Context.MODE_PRIVATE)
                    .edit()
                    .putString("printer_address", bonded.address)
                    .putString("transport", "classic")
                    .apply()
                // The label is sent over this already-open socket, and the transport is saved
                // first, so later prints go straight to printOverClassic.
                chunks.forEach { raw.write(it) }
                raw.flush()
                Thread.sleep(1_500)
                handler.post { notifyClassicSent() }
            }
        } catch (error: Exception) {
            // A connect or I/O error here does not fail the print. It schedules the BLE retry
            // instead.
            Log.w("ZebraBlePrinter", "Impossibile configurare la modalità BLE via collegamento associato", error)
            needsBleRetry = true
        } finally {
            closeSocket()
        }
        // Runs after finally has closed the socket. The delayed retry gives the printer's radio
        // time after the mode change.
        if (needsBleRetry) {
            // Nuova ricerca BLE dopo 5 secondi, se la stampa non è già conclusa.
            handler.postDelayed({ retryBleScanIfIdle(adapter) }, 5_000)
        }
    }

    /**
     * Posted from the worker thread so the scan and its timeout are started on the main thread.
     */
    private fun retryBleScanPost(adapter: BluetoothAdapter) {
        startBleScan(adapter)
    }

    /**
     * Runs on the main thread, so disconnectAll inside finishSuccess does not race the worker
     * thread's own socket close.
     */
    private fun notifyClassicSent() {
        finishSuccess("Avviso inviato alla stampante Zebra.")
    }

    /**
     * Skips the retry when an outcome has already been reported, such as an error, so a finished
     * instance does not start a new scan.
     */
    private fun retryBleScanIfIdle(adapter: BluetoothAdapter) {
        if (!finished) {
            startBleScan(adapter)
        }
    }

    /**
     * The finished check lets only the first outcome through, and resources are released before
     * the caller is notified.
     */
    private fun finishSuccess(message: String) {
        if (finished) return
        finished = true
        disconnectAll()
        onSuccess(message)
    }

    /**
     * Same guard as finishSuccess. The code is logged together with the message before everything
     * is disconnected.
     */
    private fun finishFailure(code: String, message: String) {
        if (finished) return
        finished = true
        Log.e("ZebraBlePrinter", "$code: $message")
        disconnectAll()
        onError(code, message)
    }

    /**
     * Flushes right away so the command reaches the printer before readResponse starts waiting for
     * the reply.
     */
    private fun writeAscii(raw: OutputStream, command: String) {
        raw.write(command.toByteArray(StandardCharsets.UTF_8))
        raw.flush()
    }

    /**
     * Interroga una sola variabile con getvar sul canale RFCOMM e restituisce la risposta.
     */
    private fun queryPrinterVar(raw: OutputStream, rawIn: InputStream, name: String): String {
        // Builds a one-line getvar command ending in CR LF for the named printer variable.
        val getvar = "! U1 getvar \"$name\"\r\n"
        writeAscii(raw, getvar)
        // Waits up to 2 seconds. A printer that stays silent yields a blank string rather than an
        // error.
        return readResponse(rawIn, 2_000)
    }

    /**
     * Legge la risposta della stampante fino al timeout, o finché non tace per 200 ms dopo
     * l'arrivo dei primi dati.
     */
    private fun readResponse(rawIn: InputStream, timeoutMs: Long): String {
        // Collects the reply bytes until the overall deadline passes or the line goes quiet, then
        // decodes them as UTF-8 and trims them.
        val collected = ByteArrayOutputStream()
        val buffer = ByteArray(256)
        val deadline = System.currentTimeMillis() + timeoutMs
        var lastDataAt = 0L
        var anyData = false
        // Example: with a 2000 ms timeout and one burst of data at 100 ms, the loop breaks at the
        // first check made at least 200 ms later, around 300–350 ms.
        while (System.currentTimeMillis() < deadline) {
            // available() is polled so that read never blocks past the deadline, and at most the
            // available bytes, capped at 256, are read.
            val available = rawIn.available()
            if (available > 0) {
                val read = rawIn.read(buffer, 0, minOf(buffer.size, available))
                if (read > 0) {
                    collected.write(buffer, 0, read)
                    anyData = true
                    lastDataAt = System.currentTimeMillis()
                }
            } else if (anyData && System.currentTimeMillis() - lastDataAt >= 200) {
                break
            }
            // Each pass sleeps 50 ms, which sets the polling step for both the deadline check and
            // the quiet-time check.
            Thread.sleep(50)
        }
        return collected.toString(StandardCharsets.UTF_8.name()).trim()
    }

    /**
     * Sends chunks[chunkIndex] and returns. The next call comes from onCharacteristicWrite after
     * the printer acknowledges the write.
     */
    @SuppressLint("MissingPermission")
    private fun writeNextChunk(gatt: BluetoothGatt) {
        if (chunkIndex >= chunks.size) {
            // Set right away so the disconnect checks and other outcomes are ignored during the
            // 500 ms wait. That is also why finishNoticeSent reports directly instead of going
            // through finishSuccess.
            finished = true
            // Tutti i pacchetti inviati: chiusura e notifica dopo 500 ms.
            handler.postDelayed({ finishNoticeSent() }, 500)
            return
        }
        val target = characteristic
        if (target == null) {
            finishFailure("BLE_WRITE_FAILED", "Caratteristica di stampa non disponibile.")
            return
        }
        // The default type waits for a write response, which is what triggers
        // onCharacteristicWrite and keeps the chain going.
        target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        target.value = chunks[chunkIndex]
        // A false return means the write was not started, so no acknowledgement will come and the
        // chain would otherwise stall.
        if (!gatt.writeCharacteristic(target)) {
            finishFailure("BLE_WRITE_FAILED", "La stampante ha rifiutato i dati di prova.")
        }
    }

    /**
     * Runs 500 ms after the last acknowledged write, on the main thread. It does not check
     * finished, because writeNextChunk has already set it.
     */
    private fun finishNoticeSent() {
        disconnectAll()
        onSuccess("Avviso inviato alla stampante Zebra BLE.")
    }

    /**
     * Runs only from the 12-second scanTimeout, which stopScan and disconnectAll cancel once a
     * match or an outcome arrives.
     */
    private fun onPrinterNotFound() {
        finishFailure(
            "PRINTER_NOT_FOUND",
            "Stampante Zebra BLE non trovata. Verifica che sia accesa e rilevabile."
        )
    }
}
