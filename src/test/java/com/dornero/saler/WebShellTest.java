/*
 * Exercises SalerActivity's web shell through the page and bridge helpers: the first URL it loads,
 * the JSInterface object and the scripts it runs, the back-press exit, the routing of off-shop
 * links, the file-chooser round trip, and the debug drawer. Every test builds a fresh activity.
 * The debug test changes the static WebActivity.debug flag and restores it in finally.
 */
package com.dornero.saler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.dornero.saler.ui.SalerActivity;
import com.dorvolin.lib.EWebChromeClient;
import com.dorvolin.lib.JavaScript;
import com.dorvolin.lib.R;
import com.dorvolin.lib.ui.WebActivity;
import com.hyphenate.chat.EMClient;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebShellTest extends AppTest {

    /**
     * The chrome-client callbacks take the platform WebView, so the wrapper's inner view is cast;
     * another kind of view would throw ClassCastException here.
     */
    private static android.webkit.WebView view(WebActivity activity) {
        return (android.webkit.WebView) activity.mWebView.getView();
    }

    @Test
    public void loadsTheShopInjectsTheSessionScriptAndAsksTwiceBeforeLeaving() {
        SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        assertEquals("http://app.shop.example/Saler", page(activity).getLastLoadedUrl());
        assertTrue(page(activity).getJavascriptInterface("JSInterface") instanceof JavaScript);
        DrawerLayout drawer = activity.findViewById(R.id.dl_drawer);
        // Outside debug the side drawer can't be opened, and the chat button is not in the layout
        // at all.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertNull(activity.findViewById(R.id.btn_kefu));

        // No time passes between the two presses. The first only shows the "press again to exit"
        // toast, and the second finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Reaching 100 percent progress makes the shell load a script that passes localStorage's
        // session_id back through JSInterface.getSession.
        page(activity).getWebChromeClient().onProgressChanged(view(activity), 100);
        assertEquals("javascript:(function(){var localStorage = window.localStorage;"
                + "window.JSInterface.getSession(localStorage.getItem('session_id'))})()", page(activity).getLastLoadedUrl());
        JavaScript js = (JavaScript) page(activity).getJavascriptInterface("JSInterface");
        // set quotes its arguments for a single-quoted JavaScript string. "it's" becomes 'it\'s',
        // and the newline in "a\nb" becomes the two characters \n. It runs through
        // evaluateJavascript, while get below runs through a javascript: URL load.
        js.set(activity.mWebView, "it's", "a\nb");
        assertEquals("window.localStorage.setItem('it\\'s','a\\nb');", page(activity).getLastEvaluatedJavascript());
        // get builds the same wrapper as the session read, with the callback name and key swapped
        // in: onValue and 'k' here, getSession and 'session_id' above.
        js.get(activity.mWebView, "onValue", "k");
        assertEquals("javascript:(function(){var localStorage = window.localStorage;"
                + "window.JSInterface.onValue(localStorage.getItem('k'))})()", page(activity).getLastLoadedUrl());

    }

    @Test
    public void linksOffTheShopOpenInTheBrowserNotInTheShell() {
        SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        bridge(activity, "http://app.shop.example/Saler/Goods/index");
        assertEquals("http://app.shop.example/Saler/Goods/index", page(activity).getLastLoadedUrl());
        // A link off the shop's host leaves the shell's last load unchanged and is handed to an
        // ACTION_VIEW intent instead.
        bridge(activity, "http://other.example/page");
        assertEquals("http://app.shop.example/Saler/Goods/index", page(activity).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }

    @Test
    public void filePickedForThePageReachesItsCallback() {
        SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        final List<Uri[]> values = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                values.add(value);
            }
        };
        Uri file = Uri.parse("content://media/external/images/1");
        // Returning true means the shell keeps the callback; it then opens a chooser with the
        // FILE_CHOOSER request code.
        assertTrue(page(activity).getWebChromeClient().onShowFileChooser(view(activity), callback, null));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EWebChromeClient.FILE_CHOOSER, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The result goes through the activity's onActivityResult, which hands the picked URI to
        // the callback as a one-element array.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, values.get(0));

        page(activity).getWebChromeClient().onShowFileChooser(view(activity), callback, null);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick with no data still calls the callback, with null, so the page is not
        // left waiting; the count of 2 shows one call per chooser.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, values.size());
        assertNull(values.get(1));
    }

    @Test
    public void debugDrawerLogsTheTestAccountIntoChat() {
        // The flag is set before the activity is built because the layout is chosen on create, and
        // it is cleared in finally so later tests see the normal shell.
        WebActivity.debug = true;
        try {
            SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
            DrawerLayout drawer = activity.findViewById(R.id.dl_drawer);
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
            for (int id : new int[]{R.id.btn_qq, R.id.btn_wechat, R.id.btn_weibo, R.id.btn_set_session,
                    R.id.btn_get_session, R.id.btn_pay, R.id.btn_clear_cache, R.id.btn_chat}) {
                assertNotNull(activity.findViewById(id));
            }
            // The first click logs the test account into the chat client. The second finds it
            // already logged in and shows the "logged in" toast instead.
            activity.findViewById(R.id.btn_kefu).performClick();
            assertEquals("10000000000", EMClient.getInstance().getCurrentUser());
            activity.findViewById(R.id.btn_kefu).performClick();
            assertEquals("已登录", ShadowToast.getTextOfLatestToast());
        } finally {
            WebActivity.debug = false;
        }
    }
}
