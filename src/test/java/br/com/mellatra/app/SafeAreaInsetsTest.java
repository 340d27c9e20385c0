/*
 * Checks that, once the app has started, the WebView's margins follow every window-insets
 * dispatch. Each dispatch builds WindowInsetsCompat by type and sends it straight to the WebView.
 * Each margin must then equal the inset on its side, taking the system bars and the display cutout
 * together.
 */
package br.com.mellatra.app;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeAreaInsetsTest {

    @Test
    public void webViewMarginsFollowEachInsetsDispatch() {
        WebView webView = AppRun.webView(AppRun.start());

        dispatch(webView, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 126)));
        // Status bar 63 on top and navigation bar 126 at the bottom give margins 0, 63, 0, 126.
        assertMargins(webView, 0, 63, 0, 126);

        // Landscape: the navigation bar on the right and a cutout on the left.
        dispatch(webView, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 48, 0))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0)));
        // The second dispatch replaces the first rather than adding to it. The cutout gives left
        // 30, the navigation bar right 48, the status bar top 24, and bottom goes back to 0.
        assertMargins(webView, 30, 24, 48, 0);
    }

    private static void dispatch(WebView webView, WindowInsetsCompat.Builder insets) {
        // The insets are converted to the platform type and dispatched on the view itself, as the
        // window would dispatch them.
        webView.dispatchApplyWindowInsets(insets.build().toWindowInsets());
    }

    private static void assertMargins(WebView webView, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(left, lp.leftMargin);
        assertEquals(top, lp.topMargin);
        assertEquals(right, lp.rightMargin);
        assertEquals(bottom, lp.bottomMargin);
    }
}
