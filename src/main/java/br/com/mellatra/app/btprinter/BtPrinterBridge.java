package br.com.mellatra.app.btprinter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge JavaScript -> impressora Bluetooth (exposta como `AndroidPrinter`).
 */
public class BtPrinterBridge {

    private static final String TAG = "BtPrinterBridge";
    /** Código de pedido de permissão BLUETOOTH_CONNECT (Android 12+). */
    private static final int REQ_PERMISSIONS = 41071;
    private static final int VERSION = 1;

    private final Activity activity;
    private final Context ctx;
    private final WebView webView;
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();

    public BtPrinterBridge(Activity activity, WebView webView) {
        this.activity = activity;
        // The application context is used for lookups. The activity is used only for UI calls.
        this.ctx = activity.getApplicationContext();
        this.webView = webView;
    }

    /** @return versão do bridge. */
    @android.webkit.JavascriptInterface
    public int getVersion() { return VERSION; }

    /** @return true — sinaliza que a impressão nativa está disponível. */
    @android.webkit.JavascriptInterface
    public boolean isAvailable() { return true; }

    /** @return JSON {sdk, bluetoothSupported, bluetoothEnabled, bluetoothPermission}. */
    @android.webkit.JavascriptInterface
    public String getInfo() {
        JSONObject o = new JSONObject();
        try {
            BluetoothAdapter ad = BtPrinterManager.get(ctx).adapter();
            boolean enabled = false;
            if (ad != null) {
                // Any failure here is reported as disabled instead of dropping the whole info
                // object.
                try { enabled = ad.isEnabled(); } catch (Throwable ignore) {}
            }
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("bluetoothSupported", ad != null);
            o.put("bluetoothEnabled", enabled);
            o.put("bluetoothPermission", hasBluetoothPermission());
        } catch (Exception e) {
            // melhor esforço: retorna o que conseguiu
        }
        return o.toString();
    }

    /** Pede a permissão BLUETOOTH_CONNECT (Android 12+). No-op nas versões antigas. */
    @android.webkit.JavascriptInterface
    public void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasBluetoothPermission()) {
                // JavascriptInterface methods run off the UI thread, and the permission dialog
                // must be started from it. The user's answer is not returned through this method.
                activity.runOnUiThread(() ->
                    ActivityCompat.requestPermissions(
                        activity,
                        new String[]{ Manifest.permission.BLUETOOTH_CONNECT },
                        REQ_PERMISSIONS));
            }
        }
    }

    /**
     * @return JSON do array de dispositivos pareados. Primeiro os detectados
     *         como impressora (classe MAJOR_IMAGING); depois os demais pareados.
     */
    @android.webkit.JavascriptInterface
    public String listPairedPrinters() {
        JSONArray printerList = new JSONArray();
        JSONArray otherList = new JSONArray();
        BluetoothAdapter adapter = BtPrinterManager.get(ctx).adapter();
        // With no adapter, or on Android 12+ without the permission, this returns "[]".
        if (adapter == null || !hasBluetoothPermission()) return printerList.toString();

        try {
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            for (BluetoothDevice d : paired) {
                JSONObject o = new JSONObject();
                boolean maybePrinter = false;
                BluetoothClass bc = d.getBluetoothClass();
                // Only the major class is checked. A printer that reports another class lands in
                // the second group with isPrinter false.
                if (bc != null && bc.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    maybePrinter = true;
                }
                String name = d.getName();
                // Falls back to the MAC address so every entry has a name to display.
                if (name == null || name.isEmpty()) name = d.getAddress();
                o.put("name", name);
                o.put("address", d.getAddress());
                o.put("isPrinter", maybePrinter);
                if (maybePrinter) printerList.put(o); else otherList.put(o);
            }
        } catch (SecurityException se) {
            Log.w(TAG, "Sem permissão para listar pareados", se);
        } catch (Exception e) {
            Log.e(TAG, "listPairedPrinters", e);
        }

        // Junta: impressoras primeiro; depois os demais pareados.
        JSONArray result = new JSONArray();
        for (int i = 0; i < printerList.length(); i++) result.put(printerList.opt(i));
        for (int i = 0; i < otherList.length(); i++) result.put(otherList.opt(i));
        return result.toString();
    }

    /** Configuração persistida: {printerAddress, printerName, directEnabled}. */
    @android.webkit.JavascriptInterface
    public String getConfig() {
        return BtPrinterPrefs.toJson(ctx).toString();
    }

    /** Salva configuração (JSON {printerAddress, printerName, directEnabled}). */
    @android.webkit.JavascriptInterface
    public boolean saveConfig(String json) {
        try {
            JSONObject src = new JSONObject(json);
            BtPrinterPrefs.apply(ctx, src);
            // Fecha qualquer socket aberto pra reconectar no próximo print.
            BtPrinterManager.get(ctx).close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveConfig", e);
            return false;
        }
    }

    /** Status: {lastPrintAt, printedCount, lastError, lastErrorAt}. */
    @android.webkit.JavascriptInterface
    public String getStatus() {
        return BtPrinterPrefs.statusJson(ctx).toString();
    }

    /**
     * Imprime os bytes (Base64) usando a impressora selecionada.
     * Roda fora da UI thread; responde ao JS via callback global.
     *
     * @param dataB64    Base64 dos bytes a enviar.
     * @param requestId  id do callback JS.
     */
    @android.webkit.JavascriptInterface
    public void print(String dataB64, final String requestId) {
        // Every print goes through one thread, so jobs run one at a time in call order and the JS
        // call returns at once.
        printExecutor.execute(() -> {
            boolean ok = false;
            String err = "";
            try {
                // A null payload becomes an empty one. Malformed Base64 throws and is reported
                // like a failed print.
                byte[] bytes = Base64.decode(dataB64 == null ? "" : dataB64, Base64.DEFAULT);
                String addr = BtPrinterPrefs.printerAddress(ctx);
                BtPrinterManager.get(ctx).print(addr, bytes);
                BtPrinterPrefs.markPrinted(ctx);
                ok = true;
            } catch (Exception e) {
                // getMessage() may be null. setError and callback both turn null into "".
                err = e.getMessage();
                BtPrinterPrefs.setError(ctx, err);
                Log.e(TAG, "print", e);
            }
            callback(requestId, ok, err);
        });
    }

    /** Abre as configurações de Bluetooth do sistema. */
    @android.webkit.JavascriptInterface
    public void openBluetoothSettings() {
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (Exception e) {
                // melhor esforço.
            }
        });
    }

    // ---------- internos ----------

    private boolean hasBluetoothPermission() {
        // Below API 31 the legacy Bluetooth permissions are granted at install time, so there is
        // no runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true; // permissão normal
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Chama window.__mellatraAndroidPrinterCb(id, success, error) no JS. */
    private void callback(String requestId, boolean success, String error) {
        String id = requestId == null ? "" : requestId;
        String err = error == null ? "" : error;
        // JSONObject.quote produz literais JS seguros (escapa aspas/barras/controles).
        String js = "window.__mellatraAndroidPrinterCb && window.__mellatraAndroidPrinterCb("
            + JSONObject.quote(id) + "," + success + "," + JSONObject.quote(err) + ")";
        // Posted to the WebView because evaluateJavascript must run on its UI thread, not on the
        // print executor.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
