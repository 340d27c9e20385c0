package br.com.mellatra.app.systembars;

import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Mantém a WebView fora das barras do sistema e do recorte da tela. Com target SDK 35 o Android
 * desenha o app de ponta a ponta, por baixo da barra de status e da de navegação.
 */
public final class SafeAreaInsets {

    private SafeAreaInsets() {}

    /** Each time the window's insets reach the WebView, its margins become those insets. */
    public static void apply(WebView webView) {
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.setMargins(bars.left, bars.top, bars.right, bars.bottom);
            v.setLayoutParams(lp);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(webView);
    }
}
