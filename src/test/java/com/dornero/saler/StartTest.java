/*
 * Checks the app's start-up path: the application wiring, the splash delay, and where the splash
 * leads before and after the guide has been used. Each test builds its screens directly and
 * advances the main looper by hand.
 */
package com.dornero.saler;

import android.content.Intent;
import android.os.Looper;

import com.dornero.saler.ui.SalerActivity;
import com.dorvolin.lib.EApp;
import com.dorvolin.lib.R;
import com.dorvolin.lib.ui.GuideActivity;
import com.dorvolin.lib.ui.SplashActivity;
import com.dorvolin.lib.ui.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private Intent splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The two idles bracket the splash delay. Nothing has started at 2.9 seconds, and by 3.1
        // seconds the splash has started its successor and is finishing. peek leaves the intent in
        // place for the get below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartGoesFromSplashToGuide() {
        assertTrue(app instanceof Saler);
        assertSame(app, EApp.app());
        // WebActivity.clazz must already name SalerActivity, because the guide and the splash open
        // the shop through it.
        assertSame(SalerActivity.class, WebActivity.clazz);
        assertEquals(GuideActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void guideButtonOpensTheShopAndTheNextStartSkipsTheGuide() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btn_start).performClick();
        assertEquals(SalerActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // A second splash in the same test now skips the guide, so the guide's click left behind
        // state that the splash reads.
        assertEquals(SalerActivity.class.getName(), splash().getComponent().getClassName());
    }
}
