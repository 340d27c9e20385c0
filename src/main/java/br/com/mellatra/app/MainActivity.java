/*
 * Extends the Capacitor bridge activity. After super.onCreate sets up the WebView, it registers
 * two JavaScript interfaces on that WebView and applies SafeAreaInsets to it. Each step sits in
 * its own try/catch, so a failure is only logged and does not stop the later steps or the
 * activity.
 */
package br.com.mellatra.app;

import android.os.Bundle;

import br.com.mellatra.app.btprinter.BtPrinterBridge;
import br.com.mellatra.app.sunmi.SunmiBridge;
import br.com.mellatra.app.systembars.SafeAreaInsets;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Bridge nativo de impressao via Bluetooth. Exposto na WebView
    // como a interface JS global `AndroidPrinter`.
    try {
      BtPrinterBridge printerBridge = new BtPrinterBridge(this, this.bridge.getWebView());
      this.bridge.getWebView().addJavascriptInterface(printerBridge, "AndroidPrinter");
    } catch (Throwable t) {
      android.util.Log.e("MainActivity", "Falha ao registrar BtPrinterBridge", t);
    }

    try {
      SafeAreaInsets.apply(this.bridge.getWebView());
    } catch (Throwable t) {
      android.util.Log.e("MainActivity", "Falha ao aplicar SafeAreaInsets", t);
    }

    try {
      // SunmiBridge gets the application context, while BtPrinterBridge above gets the activity
      // itself.
      SunmiBridge sunmiBridge = new SunmiBridge(getApplicationContext());
      this.bridge.getWebView().addJavascriptInterface(sunmiBridge, "AndroidSunmi");
    } catch (Throwable t) {
      android.util.Log.e("MainActivity", "Falha ao registrar SunmiBridge", t);
    }
  }
}
