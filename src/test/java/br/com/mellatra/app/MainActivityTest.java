/*
 * Checks that a started MainActivity hosts Capacitor's WebView and has both printer bridges
 * registered on it under the names the page uses, AndroidPrinter and AndroidSunmi.
 */
package br.com.mellatra.app;

import static org.junit.Assert.assertTrue;

import br.com.mellatra.app.btprinter.BtPrinterBridge;
import br.com.mellatra.app.sunmi.SunmiBridge;

import com.getcapacitor.CapacitorWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersBothPrintersInCapacitorsWebView() {
        MainActivity activity = AppRun.start();
        assertTrue(AppRun.webView(activity) instanceof CapacitorWebView);
        assertTrue(AppRun.jsInterface(activity, "AndroidPrinter") instanceof BtPrinterBridge);
        assertTrue(AppRun.jsInterface(activity, "AndroidSunmi") instanceof SunmiBridge);
    }
}
