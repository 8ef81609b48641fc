package com.dornero.saler;

import android.app.Application;
import android.os.Looper;

import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.ui.WebActivity;
import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test: the app as the host made it, the shop server stand-in behind the proxy setting, nobody logged in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ShopServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        EMClient.getInstance().logout(false, null);
        EClient.with().clearSession();
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Runs the main looper until done answers true, at most 10 s. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The system WebView under X5's, which Robolectric records. */
    protected static ShadowWebView page(WebActivity activity) {
        return shadowOf((android.webkit.WebView) activity.mWebView.getView());
    }

    /** A URL the page navigates to, as the WebView hands it to the activity's client. */
    protected static void bridge(WebActivity activity, String url) {
        android.webkit.WebView view = (android.webkit.WebView) activity.mWebView.getView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }
}
