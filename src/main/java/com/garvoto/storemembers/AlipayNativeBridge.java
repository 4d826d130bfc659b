/*
 * Runs Alipay's payV2 with a signed order string on a fresh background thread, then posts the
 * outcome to the main thread, where a script calls the named JS function. resultStatus and memo
 * are read from the returned map with defaults. Any throwable is reported instead with code '7001'
 * and the exception message.
 */
package com.garvoto.storemembers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝原生 SDK 桥
 *
 * JS 调用方式：
 *   pay(orderInfo, callbackName)
 *     orderInfo：已签名的支付宝订单串
 *     callbackName：JS 里的回调函数名
 *   JS 回调：window[callbackName](resultCode, memo)
 *     resultCode：SDK 返回的 resultStatus，缺失时为 '9999'，出错时为 '7001'（此时第二个参数为错误信息）
 */
public class AlipayNativeBridge {

    private final Activity activity;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AlipayNativeBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void pay(final String orderInfo, final String callbackName) {
        // Each call starts its own thread, so payV2 does not run on the thread that called pay.
        new Thread(() -> {
            try {
                PayTask task = new PayTask(activity);
                Map<String, String> result = task.payV2(orderInfo, true);
                // A null map or a missing resultStatus yields "9999"; a missing memo yields an
                // empty string.
                String code = result != null && result.get("resultStatus") != null
                        ? result.get("resultStatus") : "9999";
                String memo = result != null && result.get("memo") != null
                        ? result.get("memo") : "";
                mainHandler.post(() -> {
                    // With no WebView, the result is dropped.
                    if (webView == null) return;
                    String safeCb = sanitize(callbackName);
                    String safeCode = sanitize(code);
                    String safeMemo = sanitize(memo);
                    String js = String.format(
                            "(function(){var f=window['%s'];if(typeof f==='function'){f('%s','%s');}})();",
                            safeCb, safeCode, safeMemo);
                    webView.evaluateJavascript(js, null);
                });
            } catch (Throwable e) {
                // Failures from PayTask or from reading the result all land here; sanitize turns a
                // null exception message into an empty string.
                mainHandler.post(() -> {
                    if (webView == null) return;
                    String safeCb = sanitize(callbackName);
                    String safeMsg = sanitize(e.getMessage());
                    String js = String.format(
                            "(function(){var f=window['%s'];if(typeof f==='function'){f('7001','%s');}})();",
                            safeCb, safeMsg);
                    webView.evaluateJavascript(js, null);
                });
            }
        }).start();
    }

    /**
     * Escapes backslashes before quotes so added escapes are not doubled; newlines become spaces
     * to keep the JS literal on one line.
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
