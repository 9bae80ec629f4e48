/*
 * Starts LancherActivity from the launcher intent, as the home screen would, and checks how it
 * hands over to MainActivity. The launcher waits for two things: the loading page's outcome
 * (finished or failed) and its own timer. It opens the game only once both have happened, in
 * either order. A Robolectric shadow records the launcher's WebView in a static field, so the
 * tests can fire its client's callbacks by hand. The first test goes on to build MainActivity from
 * the intent the launcher sent.
 */
package com.pellevel.metalslug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, from its launcher intent through to the game screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LancherActivityTest.RememberingWebView.class)
public class LancherActivityTest {

    /** Remembers the WebView last given a client: the launcher keeps its own in no field. */
    @Implements(WebView.class)
    public static class RememberingWebView extends ShadowWebView {
        /**
         * Static, so it outlives each test; tests read it right after launch(), which relies on
         * the launcher setting a client during onCreate.
         */
        static WebView last;
        /**
         * Robolectric injects the WebView that this shadow belongs to.
         */
        @RealObject WebView realWebView;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            // Calling super keeps ShadowWebView's record of the client, which
            // shadowOf(page).getWebViewClient() returns to the tests.
            super.setWebViewClient(client);
            last = realWebView;
        }
    }

    private static LancherActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry is any other activity.
        assertEquals(LancherActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() runs; later steps come from idling the main looper in await().
        return Robolectric.buildActivity(LancherActivity.class, intent).create().get();
    }

    /**
     * Polls at most 100 times, 50 ms apart (about 5 seconds), and returns quietly on timeout, so
     * the asserts that follow catch a failure. Sleeping lets work on other threads move on, and
     * idling runs whatever they posted to the main looper.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pageFirstThenWaitOpensTheGameScreen() throws InterruptedException {
        LancherActivity launcher = launch();
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The launcher shows exactly one view of its own.
        assertEquals(1, ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildCount());

        WebView page = RememberingWebView.last;
        // The page finishes before the timer has run out.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        // A finished page alone starts nothing; the launcher still waits for its timer.
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        // The launcher finishes once the timer ends, so this also waits for the game to start.
        await(launcher::isFinishing);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The SDK check needs 0x20000 or more; this is set before MainActivity is built from the
        // launcher's intent.
        MainActivityTest.setGlEsVersion(0x20000);
        MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        EgretNativeAndroid player = ReflectionHelpers.getField(game, "nativeAndroid");
        // The player's root layout is the game screen's only content view.
        assertSame(player.getRootFrameLayout(), ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void waitFirstThenFailedPageOpensTheGameScreen() throws InterruptedException {
        LancherActivity launcher = launch();
        // Waits for the timer flag alone; the page has given no outcome yet.
        await(() -> ReflectionHelpers.<Boolean>getField(launcher, "_isTimeEnd"));
        // An ended timer alone starts nothing.
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        assertFalse(launcher.isFinishing());

        WebView page = RememberingWebView.last;
        // A load error counts as the page's outcome just as a finish does, so it starts the game
        // on its own.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", page.getUrl());
        assertEquals(MainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // A finish arriving after the error starts no second MainActivity.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
