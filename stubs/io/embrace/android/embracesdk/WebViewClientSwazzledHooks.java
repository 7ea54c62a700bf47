// Stand-in for the SDK's WebViewClient hook (io.embrace.android.embracesdk.WebViewClientSwazzledHooks,
// outside code): prints its call.
package io.embrace.android.embracesdk;

import android.graphics.Bitmap;
import android.webkit.WebView;

public final class WebViewClientSwazzledHooks {

    public static void _preOnPageStarted(WebView view, String url, Bitmap favicon) {
        System.out.println("[hook] WebViewClientSwazzledHooks._preOnPageStarted(" + view + ", " + url + ", " + favicon + ")");
    }
}
