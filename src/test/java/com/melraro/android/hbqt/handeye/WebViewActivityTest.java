/*
 * Builds WebViewActivity with no extras and checks, through Robolectric's WebView shadow, the last
 * URL loaded by the first child of the content view.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void theBuyPageLoadsTheShop() {
        Intent intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The cast fails the test if that first child of the content frame is not a WebView.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://shop.example/handeye/", shadowOf(web).getLastLoadedUrl());
    }
}
