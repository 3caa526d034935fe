/*
 * Answers a page's request for a new window by creating a fresh WebView with a UrlOverrideClient.
 * That view goes back through the transport carried in the message.
 */
package unnamed;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.flutter.plugins.urllauncher.WebViewActivity;

public final class NewWindowChromeClient extends WebChromeClient {
    public final WebViewActivity activity;

    public NewWindowChromeClient(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        UrlOverrideClient urlOverrideClient = new UrlOverrideClient(this);
        // The new view takes its Context from the activity's existing webView, which must already
        // be set when the request arrives.
        WebView webView2 = new WebView(this.activity.webView.getContext());
        webView2.setWebViewClient(urlOverrideClient);
        // Under the WebChromeClient contract, message.obj carries a WebViewTransport. Any other
        // object makes the cast throw.
        WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) message.obj;
        webViewTransport.setWebView(webView2);
        // Sending the message hands the new view to the requesting WebView. Returning true reports
        // that a window was created.
        message.sendToTarget();
        return true;
    }
}
