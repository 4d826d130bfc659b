/*
 * WeChat Pay, called on the bridge that MainActivity registers, with the real SDK. The WeChat app is
 * a host absent here: where a test needs it, a stand-in package com.tencent.mm is installed that
 * carries the signature and pay entry that the SDK looks for, and its answer is handed to
 * WXPayEntryActivity's onResp, as the SDK refuses an intent made here.
 */
package com.garvoto.storemembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garvoto.storemembers.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WxpayBridgeTest {

    private static final String PREPAY = "{\"appid\":\"wx0000000000000001\",\"partnerid\":\"1900000109\","
            + "\"prepayid\":\"wx201410272009395522657a690389285100\",\"noncestr\":\"5K8264ILTKCH16CQ\","
            + "\"timestamp\":\"1412000000\",\"package\":\"Sign=WXPay\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}";

    private MainActivity activity;
    private ShadowWebView page;
    private WxpayNativeBridge bridge;

    @Before
    public void openThePage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        bridge = (WxpayNativeBridge) page.getJavascriptInterface("WxpayNativeBridge");
    }

    /** Installs the stand-in WeChat: the signature the SDK checks, and a pay entry in its metadata. */
    private void installWeChat() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.pay.Entry");
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    private void weChatAnswers(int errCode) {
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void payEndsInThePagesCallbackWithWeChatsErrCode() throws Exception {
        installWeChat();
        bridge.pay(PREPAY, "onWxA");
        // The SDK sent the request: it opened WeChat's pay entry, and the page waits.
        assertEquals("com.tencent.mm.pay.Entry", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, lastScript());
        weChatAnswers(0);
        assertEquals(call("onWxA", "0"), lastScript());
        bridge.pay(PREPAY, "onWxB");
        weChatAnswers(-2);
        assertEquals(call("onWxB", "-2"), lastScript());
    }

    @Test
    public void failuresReportMinusOneAndEachCallbackServesOnce() throws Exception {
        // No WeChat here: the request is not sent.
        bridge.pay(PREPAY, "onNotSent");
        assertEquals(call("onNotSent", "-1"), lastScript());
        bridge.pay("{\"partnerid\":\"1900000109\"}", "onNoAppid");
        assertEquals(call("onNoAppid", "-1"), lastScript());
        bridge.pay("{appid:", "onBadJson");
        assertEquals(call("onBadJson", "-1"), lastScript());
        // The '-1' used the pending callback: a later answer finds none.
        weChatAnswers(0);
        assertEquals(call("", "0"), lastScript());
    }

    private static String call(String callback, String code) {
        return "(function(){var f=window['" + callback + "'];if(typeof f==='function'){f('" + code + "');}})();";
    }
}
