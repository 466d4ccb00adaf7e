/*
 * Base class for Robolectric tests that drive MainActivity the way its WebView and page would.
 * standIn starts stubs/StoreServer.java as a child java process once per JVM, reads its port from
 * the first line the server prints, and routes https through it as a proxy on 127.0.0.1. launch
 * then builds the activity and pulls out its WebView. fetch hands a built request to the
 * activity's WebViewClient.shouldInterceptRequest, and bytes and text read the answer. script
 * reads the last JavaScript the activity evaluated, and await pumps the main looper while polling.
 * Call launch before fetch, script or any bridge lookup, because they all use the web field it
 * sets.
 */
package ru.briritra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Plays the host and the page for MainActivity, as a WebView would, against stubs/StoreServer.java. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The stand-in's release folder. */
    protected static final File UPDATES = new File("target/updates");
    /**
     * Static, so it is shared by every test in the JVM. standIn sets it, and PageTest reads it to
     * restore the proxy after pointing the proxy elsewhere.
     */
    protected static String port;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView web;

    /** Starts the stand-in once for the test run and points https at it. */
    protected static synchronized void standIn() throws IOException {
        // The system property carries the port across test classes in one JVM, so a later call
        // reuses the running server instead of starting another.
        port = System.getProperty("briritra.standIn");
        if (port == null) {
            UPDATES.mkdirs();
            // The server gets 0 and the UPDATES folder as arguments. The port it actually uses is
            // read back from its first line of output. redirectErrorStream merges stderr into that
            // same stream.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StoreServer.java", "0", UPDATES.getPath())
                .redirectErrorStream(true).start();
            // Destroys the child when the JVM exits, so the server does not outlive the run.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // readLine blocks until the server prints its first line. The port is that line's last
            // space-separated word: a line ending in " 40123" gives "40123". If the process prints
            // nothing and exits, ready is null and the next line throws NullPointerException.
            String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            port = ready.substring(ready.lastIndexOf(' ') + 1);
            System.setProperty("briritra.standIn", port);
        }
        // Java's https proxy properties send the app's https connections to the local server,
        // whatever host each URL names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
    }

    protected MainActivity launch(Intent intent) {
        try {
            standIn();
            // Each launch is a new process: the last test's response cache, whose folder is gone, goes too.
            if (HttpResponseCache.getInstalled() != null) HttpResponseCache.getInstalled().delete();
        } catch (IOException error) {
            throw new AssertionError(error);
        }
        // setup drives the activity through create, start and resume and makes it visible, so the
        // WebView exists before it is looked up.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Relies on the content view's first child being a ViewGroup whose first child is the
        // WebView. If the layout changes, these casts throw ClassCastException.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected WebResourceResponse fetch(String url) {
        return fetch(url, "GET");
    }

    protected WebResourceResponse fetch(String url, String method) {
        Uri uri = Uri.parse(url);
        // The request mimics one from a WebView: it carries no headers and no gesture, and it
        // counts as main-frame only when the URL ends in ".html".
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return url.endsWith(".html"); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    protected static byte[] bytes(WebResourceResponse response) throws IOException {
        try (InputStream input = response.getData()) {
            // readAllBytes drains the stream and try-with-resources closes it, so each response
            // can be read only once.
            return input.readAllBytes();
        }
    }

    protected static String text(WebResourceResponse response) throws IOException {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }

    protected String script() {
        // Null until the activity evaluates its first script. After that it always holds the most
        // recent one, so tests check it right after each action.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, fails once past the 20 s deadline, idles the main looper
        // to run posted callbacks, and then sleeps 20 ms. Results posted from background threads
        // need both the sleep and the idle to land.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
