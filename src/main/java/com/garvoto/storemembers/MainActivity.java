/*
 * The launcher activity: a WebView on the bundled page, with the three pay bridges registered for
 * its JavaScript.
 */
package com.garvoto.storemembers;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout is the WebView alone, so it is the content view's only child.
        WebView webView = (WebView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AlipayNativeBridge(this, webView), "AlipayNativeBridge");
        webView.addJavascriptInterface(new AlipayH5Bridge(this, webView), "AlipayH5Bridge");
        webView.addJavascriptInterface(new WxpayNativeBridge(this, webView), "WxpayNativeBridge");
        webView.loadUrl("file:///android_asset/index.html");
    }
}
