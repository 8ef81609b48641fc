/*
 * Drives the app from the command line: main starts the local ShopServer, points the JVM's HTTP
 * proxy properties at its port, and runs the single Robolectric test in this same JVM through
 * JUnitCore. The test follows the app's own navigation. It builds the launcher activity, prints
 * its visible texts and WebView URLs, lets the main looper run for four seconds, then builds
 * whatever activity that screen started. The walk stops when a screen starts nothing, so the
 * server and the proxy must be set up before JUnitCore runs.
 */
package com.dornero.saler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the shop server stand-in on a free port, the app created by Robolectric from its manifest,
 * its launcher activity launched, and each screen it reaches printed. Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        ShopServer server = ShopServer.start();
        // HTTP clients that rely on the JVM's default proxy selector now send every request to the
        // server's port, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exiting ends the JVM even though the server is never stopped; the code is 0 only when
        // every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, in which case nothing is printed.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(clazz, intent).setup().get();
            System.out.println("== " + clazz.getSimpleName());
            print(activity.getWindow().getDecorView());
            // Four seconds of idling lets delayed posts run. StartTest shows the splash starts its
            // next screen between 2.9 and 3.1 seconds, so the walk moves past it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // This consumes the recorded intent. A chain of screens that kept starting one another
            // would never end the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("   url: " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
