/*
 * Logs the URL each time a page starts loading, without calling the superclass; HostDriver's
 * callApp invokes it with a fixed example URL.
 */
package com.example.app;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A WebViewClient subclass: gets the page-started hook. */
public class MainWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        System.out.println("app: MainWebViewClient.onPageStarted " + url);
    }
}
