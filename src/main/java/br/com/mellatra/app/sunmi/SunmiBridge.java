package br.com.mellatra.app.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Bridge JavaScript -> impressora embutida do terminal Sunmi (exposta como `AndroidSunmi`).
 * Envia bytes ESC/POS crus ao serviço de impressão do terminal.
 */
public class SunmiBridge {

    private static final String TAG = "SunmiBridge";
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    private volatile IWoyouService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IWoyouService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public SunmiBridge(Context ctx) {
        ctx.bindService(new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE), connection,
            Context.BIND_AUTO_CREATE);
    }

    /** @return true enquanto o serviço de impressão está conectado (só num terminal Sunmi). */
    @android.webkit.JavascriptInterface
    public boolean isAvailable() { return service != null; }

    /**
     * Imprime os bytes (Base64) na impressora embutida.
     *
     * @return true quando enviados; false sem serviço, com Base64 inválido ou falha no serviço.
     */
    @android.webkit.JavascriptInterface
    public boolean print(String dataB64) {
        IWoyouService s = service;
        if (s == null) return false;
        try {
            s.sendRAWData(Base64.decode(dataB64 == null ? "" : dataB64, Base64.DEFAULT));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "print", e);
            return false;
        }
    }
}
