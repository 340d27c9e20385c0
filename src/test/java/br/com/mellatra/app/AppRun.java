package br.com.mellatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import br.com.mellatra.app.btprinter.BtPrinterManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity under Robolectric as Android does, with a WebView installed. */
final class AppRun {

    private AppRun() {}

    static MainActivity start() {
        // Each test is a new app process: no BtPrinterManager is left from an earlier one.
        ReflectionHelpers.setStaticField(BtPrinterManager.class, "instance", null);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The object the page reaches as window[name]. */
    static Object jsInterface(MainActivity activity, String name) {
        return shadowOf(webView(activity)).getJavascriptInterface(name);
    }
}
