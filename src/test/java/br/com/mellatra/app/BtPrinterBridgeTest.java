/*
 * Tests of the object the page reaches as AndroidPrinter, each run in a fresh MainActivity under
 * Robolectric with the shadow Bluetooth adapter. The tests call the bridge's JavaScript-facing
 * methods and check its JSON answers, the permission requests it makes, the bytes that reach the
 * printer socket's output sink, and the JavaScript the print thread evaluates in the WebView.
 * Print results come back asynchronously, so awaitAnswer pumps the main looper until the call for
 * a given request id appears.
 */
package br.com.mellatra.app;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import br.com.mellatra.app.btprinter.BtPrinterBridge;
import br.com.mellatra.app.btprinter.BtPrinterManager;

import java.io.DataInputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BtPrinterBridgeTest {

    /**
     * The address the print tests save as printerAddress; the socket sink they read is opened on
     * the device with this address.
     */
    private static final String PRINTER = "00:11:22:33:44:55";

    private MainActivity activity;
    private BtPrinterBridge printer;
    private BluetoothAdapter adapter;

    @Before
    public void startApp() {
        // AppRun.start resets the BtPrinterManager singleton, so the adapter taken below belongs
        // to a manager made for this activity, and shadow changes to it are what the bridge sees.
        activity = AppRun.start();
        printer = (BtPrinterBridge) AppRun.jsInterface(activity, "AndroidPrinter");
        adapter = BtPrinterManager.get(activity).adapter();
    }

    private void grantBluetooth() {
        // Until this grant, BLUETOOTH_CONNECT counts as not granted, which the info, permission
        // and listing tests rely on.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
    }

    @Test
    public void infoFollowsTheAdapterAndThePermission() throws Exception {
        assertEquals(1, printer.getVersion());
        assertTrue(printer.isAvailable());
        shadowOf(adapter).setEnabled(false);
        JSONObject info = new JSONObject(printer.getInfo());
        // The test expects the simulated SDK level, 35 here. It also expects bluetoothSupported to
        // stay true while the adapter is off, and both the enabled and the permission flags to
        // read false before any grant.
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.getBoolean("bluetoothSupported"));
        assertFalse(info.getBoolean("bluetoothEnabled"));
        assertFalse(info.getBoolean("bluetoothPermission"));

        shadowOf(adapter).setEnabled(true);
        grantBluetooth();
        // A second call reports both flags as true, so getInfo reads the adapter and the
        // permission on each call rather than once.
        info = new JSONObject(printer.getInfo());
        assertTrue(info.getBoolean("bluetoothEnabled"));
        assertTrue(info.getBoolean("bluetoothPermission"));
    }

    @Test
    public void requestPermissionsAsksOnlyWhileNotGranted() {
        grantBluetooth();
        printer.requestPermissions();
        // With the permission already held, no request is made, so the last requested permission
        // stays null.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH_CONNECT);
        printer.requestPermissions();
        assertArrayEquals(new String[] {BLUETOOTH_CONNECT},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pairedPrintersComeFirstAndANamelessOneIsNamedByItsAddress() throws Exception {
        // Before any grant or bonded device, the answer is the empty JSON array.
        assertEquals("[]", printer.listPairedPrinters());

        grantBluetooth();
        // Set.of gives no order, so any order in the answer comes from the bridge: one phone-class
        // device, one named imaging-class device and one imaging-class device with a null name.
        shadowOf(adapter).setBondedDevices(Set.of(
            device("AA:00:00:00:00:01", "Moto G", BluetoothClass.Device.Major.PHONE),
            device("AA:00:00:00:00:02", "PT-210", BluetoothClass.Device.Major.IMAGING),
            device("AA:00:00:00:00:03", null, BluetoothClass.Device.Major.IMAGING)));
        JSONArray list = new JSONArray(printer.listPairedPrinters());
        assertEquals(3, list.length());
        // The first two entries must be printers and the phone must come last. A nameless device
        // takes its address as its name, e.g. AA:00:00:00:00:03 is listed with name
        // "AA:00:00:00:00:03".
        for (int i = 0; i < 3; i++) {
            JSONObject d = list.getJSONObject(i);
            String address = d.getString("address");
            assertEquals(i < 2, d.getBoolean("isPrinter"));
            assertEquals(address.endsWith("1") ? "Moto G" : address.endsWith("2") ? "PT-210" : address,
                d.getString("name"));
        }
    }

    private static BluetoothDevice device(String address, String name, int majorClass) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        // The class is built by reflection with the major class value as its whole int, so the
        // device reports that major class.
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
            ClassParameter.from(int.class, majorClass)));
        return d;
    }

    @Test
    public void saveConfigChangesOnlyTheKeysGiven() throws Exception {
        assertTrue(printer.saveConfig(
            "{\"printerAddress\":\"" + PRINTER + "\",\"printerName\":\"PT-210\",\"directEnabled\":false}"));
        // This save names only printerName, so the address and directEnabled from the first save
        // must survive: saveConfig merges keys rather than replacing the config.
        assertTrue(printer.saveConfig("{\"printerName\":\"Cozinha\"}"));
        JSONObject config = new JSONObject(printer.getConfig());
        assertEquals(PRINTER, config.getString("printerAddress"));
        assertEquals("Cozinha", config.getString("printerName"));
        assertFalse(config.getBoolean("directEnabled"));

        // Unparsable JSON answers false and leaves the stored config identical, compared as text.
        assertFalse(printer.saveConfig("{printerName"));
        assertEquals(config.toString(), printer.getConfig());
    }

    @Test
    public void printsReachTheSavedPrinterWholeAndInOrder() throws Exception {
        grantBluetooth();
        shadowOf(adapter).setEnabled(true);
        printer.saveConfig("{\"printerAddress\":\"" + PRINTER + "\"}");
        // The test reads the output sink of an RFCOMM socket on the saved device, opened with a
        // random UUID, and expects the bridge's writes to arrive there.
        DataInputStream sink = new DataInputStream(shadowOf(adapter.getRemoteDevice(PRINTER)
            .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink());

        // The i cast to byte cycles 0..255 about ten times, so a dropped, reordered or
        // sign-mangled byte shows in the array comparison.
        byte[] receipt = new byte[2500];
        for (int i = 0; i < receipt.length; i++) receipt[i] = (byte) i;
        byte[] cut = {0x1d, 0x56, 0x00};
        printer.print(Base64.encodeToString(receipt, Base64.DEFAULT), "r1");
        assertArrayEquals(receipt, read(sink, receipt.length));
        // The answer names the request id, true and an empty error string, and it is checked only
        // after all the bytes have been read.
        assertTrue(awaitAnswer("r1").endsWith("(\"r1\",true,\"\")"));
        printer.print(Base64.encodeToString(cut, Base64.DEFAULT), "r2");
        assertArrayEquals(cut, read(sink, cut.length));
        assertTrue(awaitAnswer("r2").endsWith("(\"r2\",true,\"\")"));
        // Each successful job adds one to printedCount.
        assertEquals(2, new JSONObject(printer.getStatus()).getInt("printedCount"));
    }

    private static byte[] read(DataInputStream sink, int length) throws Exception {
        byte[] bytes = new byte[length];
        // readFully blocks until all length bytes arrive, so this waits for the print thread.
        sink.readFully(bytes);
        return bytes;
    }

    @Test
    public void failedPrintsAnswerFalseWithTheirError() throws Exception {
        grantBluetooth();
        shadowOf(adapter).setEnabled(false);
        printer.print("G0A=", "e1");
        // With Bluetooth off and no saved printer, the missing printer is the error reported, so
        // that check comes first.
        assertTrue(awaitAnswer("e1").endsWith(
            "(\"e1\",false,\"Nenhuma impressora Bluetooth selecionada\")"));

        printer.saveConfig("{\"printerAddress\":\"" + PRINTER + "\"}");
        printer.print("G0A=", "e2");
        assertTrue(awaitAnswer("e2").endsWith("(\"e2\",false,\"Bluetooth desligado\")"));
        JSONObject status = new JSONObject(printer.getStatus());
        // A failure is also kept in getStatus as lastError, with a positive lastErrorAt.
        assertEquals("Bluetooth desligado", status.getString("lastError"));
        assertTrue(status.getLong("lastErrorAt") > 0);

        shadowOf(adapter).setEnabled(true);
        printer.print("not base64!", "e3");
        // Invalid Base64 answers false; its error text is not pinned down. None of these failures
        // adds to printedCount.
        assertTrue(awaitAnswer("e3").contains("(\"e3\",false,"));
        assertEquals(0, new JSONObject(printer.getStatus()).getInt("printedCount"));
    }

    /** Waits for the print thread to answer the page for this request id. */
    private String awaitAnswer(String requestId) throws InterruptedException {
        // Up to 1000 tries, 10 ms apart (about 10 s). Each try idles the main looper so that a
        // posted evaluateJavascript runs. Only the last evaluated script is checked, matched on
        // the call prefix ("id",.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(AppRun.webView(activity)).getLastEvaluatedJavascript();
            if (js != null && js.contains("(\"" + requestId + "\",")) return js;
            Thread.sleep(10);
        }
        fail("no answer for " + requestId);
        return null;
    }

    @Test
    public void openBluetoothSettingsStartsTheSystemsSettings() {
        printer.openBluetoothSettings();
        // The bridge is expected to start an activity whose intent has the system Bluetooth
        // settings action.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
