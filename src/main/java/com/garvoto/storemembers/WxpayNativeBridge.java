/*
 * Starts a WeChat payment from a JSON of prepay fields and reports the result to JavaScript later.
 * State is static: the constructor records the activity and WebView, pay stores the callback name,
 * and the static onPayResult uses them to run the callback. Only one pending callback is held, so
 * a later pay replaces an earlier one. callbackJS clears it when used, so each stored name is used
 * for one report. wxAppId keeps the app id of the most recent pay.
 */
package com.garvoto.storemembers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 原生微信支付 Bridge。
 *
 * pay 不直接返回结果，收到结果时主动 evaluateJavascript 回调给前端 JS。
 *
 * JS 调用方式：
 *   pay(prepayInfoJson, callbackName)
 *     prepayInfoJson：支付参数 JSON（appid/partnerid/prepayid/noncestr/timestamp/package/sign）
 *     callbackName：JS 里的回调函数名
 *   JS 回调：window[callbackName](errCode)
 *     errCode：微信返回的 errCode，调起失败或出错时为 '-1'
 */
public class WxpayNativeBridge {

    /**
     * Static so the static onPayResult can reach them without an instance; the most recently
     * constructed bridge replaces them.
     */
    static volatile Activity currentActivity;
    static volatile WebView currentWebView;
    public static volatile String wxAppId = "";          // 最近一次支付使用的 appid

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single slot holding the callback name of the most recent pay call.
     */
    private static volatile String pendingCallback;

    public WxpayNativeBridge(Activity activity, WebView webView) {
        currentActivity = activity;
        currentWebView = webView;
    }

    @JavascriptInterface
    public void pay(String prepayInfoJson, String callbackName) {
        try {
            pendingCallback = callbackName;
            JSONObject j = new JSONObject(prepayInfoJson);
            // getString throws when appid is missing, which ends in the catch and reports "-1";
            // the other fields fall back to empty strings, and package falls back to "Sign=WXPay".
            String appid = j.getString("appid");
            wxAppId = appid;
            // The API object is created and registered with the app id from this request on every
            // call.
            IWXAPI api = WXAPIFactory.createWXAPI(currentActivity, appid, true);
            api.registerApp(appid);

            PayReq req = new PayReq();
            req.appId = appid;
            req.partnerId = j.optString("partnerid", "");
            req.prepayId = j.optString("prepayid", "");
            req.packageValue = j.optString("package", "Sign=WXPay");
            req.nonceStr = j.optString("noncestr", "");
            req.timeStamp = j.optString("timestamp", "");
            req.sign = j.optString("sign", "");

            // false means the request could not be sent, so "-1" is reported now; on success the
            // result comes later through onPayResult.
            boolean ok = api.sendReq(req);
            if (!ok) {
                callbackJS("-1");
            }
            // 调起成功后，结果经 onPayResult 回调
        } catch (Throwable t) {
            // JSON parse errors and SDK exceptions are reported as "-1".
            callbackJS("-1");
        }
    }

    /**
     * 微信支付结果回调入口
     */
    public static void onPayResult(int errCode, String errStr) {
        // Only errCode is passed to JS; errStr is not forwarded.
        callbackJS(String.valueOf(errCode));
    }

    /**
     * Reads and clears pendingCallback before posting, so a second report with no new pay call
     * finds no callback name.
     */
    private static void callbackJS(final String errCode) {
        final String cb = pendingCallback;
        final WebView wv = currentWebView;
        pendingCallback = null;
        if (wv == null) return;
        // A new main-looper Handler is created because this static method cannot use the instance
        // mainHandler.
        new Handler(Looper.getMainLooper()).post(() -> {
            String safeCb = sanitize(cb);
            String safeCode = sanitize(errCode);
            // Builds the same guarded wrapper as the Alipay bridges, passing errCode as the only
            // argument.
            String js = "(function(){var f=window['" + safeCb + "'];if(typeof f==='function'){f('" + safeCode + "');}})();";
            try { wv.evaluateJavascript(js, null); } catch (Throwable ignored) {}
        });
    }

    /**
     * Backslashes are escaped before quotes so added escapes are not doubled; newlines become
     * spaces.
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
