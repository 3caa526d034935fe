// Stand-in for url_launcher's io.flutter.plugins.urllauncher.WebViewActivity: one WebView, under both field names.
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import unnamed.NewWindowChromeClient;

public class WebViewActivity extends Activity {
    public WebView g;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g = webView = new WebView(this);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new NewWindowChromeClient(this));
        setContentView(webView);
    }
}
