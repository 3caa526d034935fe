/*
 * WebViewClient that redirects every navigation request into the owner activity's WebView.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOverrideClient extends WebViewClient {
    public final NewWindowChromeClient owner;

    public UrlOverrideClient(NewWindowChromeClient owner) {
        this.owner = owner;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        owner.activity.webView.loadUrl(request.getUrl().toString());
        // Returning true tells WebView that the load was handled, so the WebView this client is
        // attached to does not load the URL itself.
        return true;
    }
}
