/*
 * Loads a cashier page URL in the WebView on request from JavaScript and hands Alipay cashier URLs
 * to the Alipay SDK to intercept. payH5 installs a temporary WebViewClient that checks each
 * navigation and page start with isAlipayCashierUrl; the first page that finishes loading puts the
 * previous client back. When the SDK reports through the
 * H5PayCallback, the result is handled on the main thread: the previous client is put back once,
 * any return URL is loaded, and callbackJS calls the named JS function. Every value sent to JS
 * passes through sanitize so it can sit inside single-quoted literals.
 */
package com.garvoto.storemembers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;

/**
 * 支付宝 H5 跳转支付桥
 *
 *   1. JS 调 payH5(payUrl, callback) 传收银台 H5 URL
 *   2. 临时替换 WebView 的 WebViewClient，遇到支付宝收银台 URL 时交给 SDK 拦截
 *   3. SDK 通过 H5PayCallback 回到原生后，恢复原 WebViewClient，
 *      若有 returnUrl 则加载它，再 callback 给前端 JS
 *
 * JS 调用方式：
 *   payH5(payUrl, callbackName)
 *     payUrl: H5 收银台 URL
 *     callbackName: JS 里的回调函数名
 *   JS 回调：window[callbackName](resultCode, returnUrl)
 *     resultCode：SDK 返回的结果码，或 "4000" 表示无 URL、无结果或出错
 *     returnUrl: 支付结果跳转 URL 或错误信息，可为空
 */
public class AlipayH5Bridge {

    private final Activity activity;
    private final WebView webView;
    /**
     * Lets payH5's WebView calls and the SDK result handler run on the main thread, where
     * setWebViewClient and loadUrl are called.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AlipayH5Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void payH5(final String payUrl, final String callbackName) {
        // A null callback name becomes empty, which callbackJS treats as no callback, so the
        // result is dropped instead of throwing.
        final String cb = callbackName == null ? "" : callbackName;
        // An empty or null URL reports "4000" at once, before the WebView client is swapped, so
        // nothing needs restoring.
        if (TextUtils.isEmpty(payUrl)) {
            callbackJS(cb, "4000", "");
            return;
        }
        // The page calls this bridge on WebView's JavaScript thread, and WebView methods throw off
        // the main thread, so the call is run again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> payH5(payUrl, callbackName));
            return;
        }
        try {
            final PayTask task = new PayTask(activity);
            final WebViewClient originalClient = webView.getWebViewClient();
            // One-element array used as a mutable flag shared with the callback, so
            // restoreOriginal acts at most once even if onPayResult fires repeatedly.
            final boolean[] restored = new boolean[] { false };
            final H5PayCallback payCallback = new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    mainHandler.post(() -> {
                        restoreOriginal(originalClient, restored);
                        if (result == null) {
                            callbackJS(cb, "4000", "");
                            return;
                        }
                        // A missing result code falls back to "4000", the same code used for the
                        // other failure paths.
                        String code = result.getResultCode() == null ? "4000" : result.getResultCode();
                        String url = result.getReturnUrl();
                        // The return URL is loaded after the original client is back, so that
                        // client handles this navigation.
                        if (!TextUtils.isEmpty(url)) {
                            try { webView.loadUrl(url); } catch (Throwable ignore) {}
                        }
                        callbackJS(cb, code, url == null ? "" : url);
                    });
                }
            };

            // Both hooks are needed: loadUrl(payUrl) does not pass through
            // shouldOverrideUrlLoading, so a cashier URL loaded first is only seen in
            // onPageStarted. While this client is installed, only shouldOverrideUrlLoading and
            // onPageFinished are forwarded to the original client.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (!isAlipayCashierUrl(url)) return;
                    boolean handled = false;
                    try {
                        handled = task.payInterceptorWithUrl(url, true, payCallback);
                    } catch (Throwable ignore) {}
                    // Stops the WebView once the SDK has taken the URL, so the cashier page is not
                    // rendered as well.
                    if (handled) {
                        try { view.stopLoading(); } catch (Throwable ignore) {}
                    }
                }

                // A page that loads to its end was not taken by the SDK, or the SDK has it already:
                // the original client is put back, so its hooks run again for what follows.
                @Override
                public void onPageFinished(WebView view, String url) {
                    restoreOriginal(originalClient, restored);
                    if (originalClient != null) {
                        try { originalClient.onPageFinished(view, url); } catch (Throwable ignore) {}
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isAlipayCashierUrl(url)) {
                        boolean handled = false;
                        try {
                            handled = task.payInterceptorWithUrl(url, true, payCallback);
                        } catch (Throwable ignore) {}
                        if (handled) {
                            return true;
                        }
                    }
                    // URLs that are not cashier URLs, or that the SDK declined, go to the original
                    // client so its routing still applies; if it is absent or throws, false lets
                    // the WebView load the URL itself.
                    if (originalClient != null) {
                        try { return originalClient.shouldOverrideUrlLoading(view, url); } catch (Throwable ignore) {}
                    }
                    return false;
                }
            });

            webView.loadUrl(payUrl);
        } catch (Throwable e) {
            callbackJS(cb, "4000", e.getMessage());
        }
    }

    private void restoreOriginal(WebViewClient originalClient, boolean[] restored) {
        if (restored[0]) return;
        restored[0] = true;
        if (originalClient != null) {
            try { webView.setWebViewClient(originalClient); } catch (Throwable ignore) {}
        }
    }

    private static boolean isAlipayCashierUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        return u.contains("mclient.alipay.com")
                || u.contains("mclient.alipay.hk")
                || u.contains("wappaygw.alipay.com")
                || u.contains("render.alipay.com")
                || u.contains("render.alipay.hk")
                || u.contains("mobileclientgw.alipaydev.com")
                || u.startsWith("alipays://");
    }

    private void callbackJS(final String cb, final String code, final String url) {
        // With no WebView or no callback name, the result is dropped.
        if (webView == null || TextUtils.isEmpty(cb)) return;
        final String safeCb = sanitize(cb);
        final String safeCode = sanitize(code);
        final String safeUrl = sanitize(url);
        // The wrapper calls window[cb] only if it is a function, so a missing JS callback is
        // ignored without an error.
        final String js = String.format(
                "(function(){var f=window['%s'];if(typeof f==='function'){f('%s','%s');}})();",
                safeCb, safeCode, safeUrl);
        // post runs the script on the WebView's UI thread, whatever thread callbackJS is called
        // from.
        webView.post(() -> {
            try { webView.evaluateJavascript(js, null); } catch (Throwable ignore) {}
        });
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled again;
     * line breaks become spaces because a raw newline would end the JS string literal. Example:
     * it's becomes it\'s.
     */
    private static String sanitize(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ");
    }
}
