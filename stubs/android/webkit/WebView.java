// Stand-in for android.webkit.WebView of the Android platform (android.jar).
package android.webkit;

public class WebView {

    /**
     * Fixed text, unlike Android's WebView.
     */
    @Override
    public String toString() {
        return "WebView";
    }
}
