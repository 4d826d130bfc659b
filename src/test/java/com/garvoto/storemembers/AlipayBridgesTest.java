/*
 * Alipay native and H5 pay, called on the bridges that MainActivity registers, with the real SDK.
 * No Alipay app and no payment server exist here, so the SDK answers what it answers for that, and
 * each test reads the script that the WebView evaluated.
 */
package com.garvoto.storemembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AlipayBridgesTest {

    private static final String SYSTEM_BUSY = "\u7cfb\u7edf\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
    private static final String CASHIER_A = "https://mclient.alipay.com/cashier/mobilepay.htm"
            + "?alipay_exterface_invoke_assign_target=invoke_a1&alipay_exterface_invoke_assign_sign=_a1";
    private static final String CASHIER_B = "https://mclient.alipay.com/service/rest.htm"
            + "?_input_charset=utf-8&call_back_url=https%3A%2F%2Fshop.example%2Fback&out_trade_no=B2";

    private static int testsRun;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void openThePage() {
        // No payment server exists here: on a machine with a network, the SDK's requests go to a
        // closed port of this machine instead of Alipay's gateway.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(webView);
        // The SDK refuses a pay within 3 s of its last one, by a clock that Robolectric restarts
        // with each test while the SDK keeps its last time: each test starts a day after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(++testsRun));
    }

    @Test
    public void nativePayReportsTheSdksStatusAndMemo() throws Exception {
        AlipayNativeBridge bridge = (AlipayNativeBridge) page.getJavascriptInterface("AlipayNativeBridge");
        bridge.pay("app_id=2021000000000001&biz_content=%7B%22out_trade_no%22%3A%22A1%22%7D&method=alipay.trade.app.pay&sign=a1", "onOrderA");
        assertEquals(call("onOrderA", "4000", SYSTEM_BUSY), awaitCallback("onOrderA"));
        bridge.pay("app_id=2021000000000002&biz_content=%7B%22out_trade_no%22%3A%22B2%22%7D&method=alipay.trade.app.pay&sign=b2", "onOrderB");
        assertEquals(call("onOrderB", "4000", SYSTEM_BUSY), awaitCallback("onOrderB"));
    }

    @Test
    public void nativePayReportsAThrowableAs7001WithItsMessage() throws Exception {
        AlipayNativeBridge bridge = (AlipayNativeBridge) page.getJavascriptInterface("AlipayNativeBridge");
        // The page passes no order string: PayTask throws on the null.
        bridge.pay(null, "onNoOrder");
        String js = awaitCallback("onNoOrder");
        assertTrue(js, js.contains("f('7001','") && !js.contains("f('7001','')"));
    }

    @Test
    public void h5PayHandsCashierUrlsToTheSdkAndRestoresTheClient() throws Exception {
        AlipayH5Bridge bridge = (AlipayH5Bridge) page.getJavascriptInterface("AlipayH5Bridge");
        // A device's WebView returns a default client when none is set; Robolectric's returns null.
        WebViewClient original = new WebViewClient();
        webView.setWebViewClient(original);
        for (String url : new String[] {CASHIER_A, CASHIER_B}) {
            String callback = url == CASHIER_A ? "onCashierA" : "onCashierB";
            // The page calls the bridge on WebView's JavaScript thread, not on the main thread.
            Thread javaScriptThread = new Thread(() -> bridge.payH5(url, callback));
            javaScriptThread.start();
            javaScriptThread.join();
            // That thread touches no WebView method: the work waits for the main thread.
            assertSame(original, webView.getWebViewClient());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(url, page.getLastLoadedUrl());
            WebViewClient temporary = webView.getWebViewClient();
            assertNotSame(original, temporary);
            temporary.onPageStarted(webView, url, null);
            // The SDK gives no return URL without its server, so nothing more is loaded.
            assertEquals(call(callback, "4000", ""), awaitCallback(callback));
            assertSame(original, webView.getWebViewClient());
            assertEquals(url, page.getLastLoadedUrl());
        }
    }

    @Test
    public void h5PayErrorPaths() throws Exception {
        AlipayH5Bridge bridge = (AlipayH5Bridge) page.getJavascriptInterface("AlipayH5Bridge");
        final String[] passedOn = new String[2];
        WebViewClient original = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                passedOn[0] = url;
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                passedOn[1] = url;
            }
        };
        webView.setWebViewClient(original);

        // An empty URL gives '4000' at once, with the client unchanged.
        bridge.payH5("", "onEmpty");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(call("onEmpty", "4000", ""), page.getLastEvaluatedJavascript());
        assertSame(original, webView.getWebViewClient());

        // A page that never reaches a cashier URL puts the original client back once it finishes.
        bridge.payH5("https://shop.example/order", "onNoCashier");
        webView.getWebViewClient().onPageFinished(webView, "https://shop.example/order");
        assertSame(original, webView.getWebViewClient());
        assertEquals("https://shop.example/order", passedOn[1]);

        bridge.payH5(CASHIER_A, "onCashier");
        WebViewClient temporary = webView.getWebViewClient();
        // A URL that is no cashier URL passes to the original client.
        assertTrue(temporary.shouldOverrideUrlLoading(webView, "https://shop.example/cart"));
        assertEquals("https://shop.example/cart", passedOn[0]);

        // The original client is put back once: a second answer of the SDK leaves a later client.
        assertTrue(temporary.shouldOverrideUrlLoading(webView, CASHIER_A));
        assertEquals("https://shop.example/cart", passedOn[0]);
        assertEquals(call("onCashier", "4000", ""), awaitCallback("onCashier"));
        assertSame(original, webView.getWebViewClient());
        WebViewClient later = new WebViewClient();
        webView.setWebViewClient(later);
        webView.evaluateJavascript("", null); // so that the next callback is seen anew
        temporary.onPageStarted(webView, CASHIER_A, null);
        assertEquals(call("onCashier", "4000", ""), awaitCallback("onCashier"));
        assertSame(later, webView.getWebViewClient());
    }

    private static String call(String callback, String code, String text) {
        return "(function(){var f=window['" + callback + "'];if(typeof f==='function'){f('"
                + code + "','" + text + "');}})();";
    }

    /** Runs the main looper until the WebView evaluates the named callback, for 20 s at most. */
    private String awaitCallback(String callback) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = page.getLastEvaluatedJavascript();
            if (js != null && js.contains("window['" + callback + "']")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return js;
            }
        }
        throw new AssertionError("no callback " + callback);
    }
}
