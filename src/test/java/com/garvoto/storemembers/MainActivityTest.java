/*
 * The start: MainActivity launched as the launcher would, on the bundled page with the three
 * bridges registered. Also the README's start command, which prints what it sees.
 */
package com.garvoto.storemembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity through the package manager's launch intent, then checks what its onCreate
 * left behind: the bundled page as the last loaded URL, JavaScript switched on, and each of the
 * three bridge names bound to an object of the same class name.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheBundledPageWithTheThreeBridges() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garvoto.storemembers");
        // setup() carries the activity through create, start and resume, so onCreate has already
        // loaded the page and registered the bridges.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records loaded URLs and registered interfaces, which the checks read back.
        ShadowWebView page = shadowOf(webView);
        System.out.println(activity.getTitle() + " loaded " + page.getLastLoadedUrl());
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        for (String name : new String[] {"AlipayNativeBridge", "AlipayH5Bridge", "WxpayNativeBridge"}) {
            Object bridge = page.getJavascriptInterface(name);
            System.out.println("bridge " + name + ": " + bridge.getClass().getName());
            // A swapped registration fails here; a missing one yields null and throws on the
            // printing line above.
            assertEquals(name, bridge.getClass().getSimpleName());
        }
    }
}
