/*
 * Checks the launch splash. MainActivity loads the bundled index page and draws into the display
 * cutout while the splash shows. It leaves that mode when the page calls BriritraSplash.finish or
 * when a timer runs out. cutout reads the window's layoutInDisplayCutoutMode, which serves as the
 * visible sign that the splash is still up.
 */
package ru.briritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;

import java.time.Duration;

import org.junit.Test;

public class LaunchTest extends AppTest {
    private int cutout() {
        return activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
    }

    @Test
    public void launchLoadsBundledPageAndHoldsSplashUntilFinish() throws Exception {
        launch();
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = fetch("https://appassets.androidplatform.net/assets/index.html");
        assertEquals("text/html", page.getMimeType());
        // The bundled page itself calls finish, which is what ends the splash on a normal launch.
        assertTrue(text(page).contains("BriritraSplash.finish()"));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, cutout());
        assertNotNull(shadowOf(web).getJavascriptInterface("BriritraStore"));
        assertNotNull(shadowOf(web).getJavascriptInterface("BriritraLocation"));
        ((MainActivity.SplashBridge) shadowOf(web).getJavascriptInterface("BriritraSplash")).finish();
        // Idling runs whatever finish queued on the main thread before the mode is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, cutout());
    }

    @Test
    public void splashEndsAfterTwelveSecondsWithoutThePage() {
        launch();
        // 11 s and then 2 more bracket the limit: the splash is still up at 11 s and gone by 13 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, cutout());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, cutout());
    }
}
