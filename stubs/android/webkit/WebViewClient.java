// Stand-in for android.webkit.WebViewClient of the Android platform (android.jar).
package android.webkit;

import android.graphics.Bitmap;

public class WebViewClient {

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }
}
