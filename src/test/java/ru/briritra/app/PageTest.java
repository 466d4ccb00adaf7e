/*
 * Exercises the request interception and the bridges that MainActivity gives its page, talking to
 * the StoreServer process through the proxy AppTest sets. Requests to the asset host are split
 * into bundled files, catalog and content routes backed by PublicDataCache, and cached-only
 * routes. Store images, covers, map tiles and videos are handled by URL. storeDown moves the proxy
 * to port 1 to simulate a dead network, and storeBack restores it after every test. Deep-link and
 * location tests read the script the activity evaluates, and the location tests drive the shadow
 * LocationManager and the permission state.
 */
package ru.briritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The page's host: assets, the catalog and image proxies, deep links, location and back. */
public class PageTest extends AppTest {
    /**
     * The WebView's asset host. Every request to it goes through the activity's interceptor.
     */
    private static final String APP = "https://appassets.androidplatform.net";
    private static final String RED = "https://store.example/image/catalog/red.png";
    /**
     * The digest the cover route accepts for red.png's bytes. Tests pass it in mg_cover and expect
     * it in the kept file's name.
     */
    private static final String RED_HASH = "7d23964a17487d76fd9ccd9ceefab62ec6a2b4c6825e09c84192b064b8fc8b4f";

    @After
    public void storeBack() {
        // Runs after every test, including a failing one, so a test that called storeDown does not
        // leave the next test offline.
        System.setProperty("https.proxyPort", port);
    }

    private static void storeDown() {
        // Nothing is expected to listen on port 1, so store requests fail to connect as they would
        // with no network.
        System.setProperty("https.proxyPort", "1");
    }

    private static String offline(WebResourceResponse response) {
        // Set on catalog and content answers: "0" when served as asked, "1" when a kept copy
        // stands in for a failed live request.
        return response.getResponseHeaders().get("X-Briritra-Offline");
    }

    @Test
    public void bundledAssetsOnlyUnderAssets() throws Exception {
        launch();
        assertEquals("text/html", fetch(APP + "/assets/index.html").getMimeType());
        // A path that leaves /assets and comes back through "..", a file outside /assets and a
        // missing asset all get 503.
        for (String path : new String[] {"/assets/../assets/index.html", "/index.html", "/assets/missing.css"}) {
            assertEquals(path, 503, fetch(APP + path).getStatusCode());
        }
    }

    @Test
    public void catalogIsProxiedCachedRevalidatedAndServedStale() throws Exception {
        launch();
        // The parameters come in the order limit, page, sort. The same query with page before
        // limit is refused in badQueriesAndMethodsGet503.
        WebResourceResponse live = fetch(APP + "/catalog?limit=12&page=1&sort=price-desc");
        String body = text(live);
        assertEquals("0", offline(live));
        assertTrue(body, body.startsWith("{\"products\":[{\"product_id\":3,"));
        // A 304 to the kept ETag serves the kept body, so a marked copy under the same ETag shows.
        PublicDataCache cache = new PublicDataCache(activity);
        String key = "/catalog?limit=12&page=1&sort=price-desc";
        cache.write(key, "{\"mark\":1}", cache.read(key).etag);
        assertEquals("{\"mark\":1}", text(fetch(APP + key)));
        // With an ETag the store does not match, the store sends the full body again, and that
        // body replaces the marked copy.
        cache.write(key, "{\"mark\":2}", "\"other\"");
        assertEquals(body, text(fetch(APP + key)));
        storeDown();
        // With the store unreachable, the copy kept from the live answer is served and marked "1".
        // Contacts was never fetched, so nothing is kept for it and it gets 503.
        WebResourceResponse stale = fetch(APP + key);
        assertEquals("1", offline(stale));
        assertEquals(body, text(stale));
        assertEquals(503, fetch(APP + "/content?contacts").getStatusCode());
    }

    @Test
    public void cachedRoutesServeOnlyTheCacheAndOldPreferencesMoveIn() throws Exception {
        launch();
        // Nothing is kept for home yet, and a cached route never asks the store, so it answers
        // 503.
        assertEquals(503, fetch(APP + "/cached/content?home").getStatusCode());
        String fresh = text(fetch(APP + "/content?product&product_id=2"));
        storeDown();
        // Offline, the cached route serves what the live fetch kept, marked "0" because a cached
        // answer is what it was asked for.
        WebResourceResponse cached = fetch(APP + "/cached/content?product&product_id=2");
        assertEquals("0", offline(cached));
        assertEquals(fresh, text(cached));
        // Entries in these preferences are keyed by the route, with the ETag stored under the
        // route plus "/etag". commit writes them before the next fetch runs.
        activity.getSharedPreferences("store-public-content-v1", Context.MODE_PRIVATE).edit()
            .putString("/content?contacts", "{\"old\":1}").putString("/content?contacts/etag", "\"e\"").commit();
        // The first cached read of the route moves the entry into PublicDataCache with its ETag
        // and removes it from the preferences.
        assertEquals("{\"old\":1}", text(fetch(APP + "/cached/content?contacts")));
        assertEquals("\"e\"", new PublicDataCache(activity).read("/content?contacts").etag);
        assertFalse(activity.getSharedPreferences("store-public-content-v1", Context.MODE_PRIVATE).contains("/content?contacts"));
    }

    @Test
    public void badQueriesAndMethodsGet503() {
        launch();
        // The cases are: parameters out of order, page 0, no query, product id 0, a percent escape
        // with only one hex digit, and a cached route the interceptor does not allow.
        for (String path : new String[] {"/catalog?page=1&limit=12", "/catalog?limit=12&page=0", "/catalog",
                "/content?product&product_id=0", "/content?search&page=1&q=a%2", "/cached/content?orders"}) {
            assertEquals(path, 503, fetch(APP + path).getStatusCode());
        }
        // Only GET is served; the same good route sent as POST is refused.
        assertEquals(503, fetch(APP + "/content?home", "POST").getStatusCode());
        // The store answers 404 for an unknown product: with nothing kept, that is a 503 too.
        assertEquals(503, fetch(APP + "/content?product&product_id=999").getStatusCode());
    }

    @Test
    public void storeImagesGoThroughTheResponseCache() throws Exception {
        launch();
        // Robolectric's response cache never hits: a down store leaves the image to the WebView
        // after the fresh and the any-age tries.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        // The first try goes to the response cache with one request and returns the 79 bytes the
        // server sends.
        WebResourceResponse image = fetch(RED);
        assertEquals("image/png", image.getMimeType());
        assertEquals(79, bytes(image).length);
        assertEquals(1, cache.getRequestCount());
        // Offline, the interceptor makes two more tries that both miss. It then returns null,
        // which leaves the WebView to load the URL itself.
        storeDown();
        assertNull(fetch(RED));
        assertEquals(3, cache.getRequestCount());
    }

    @Test
    public void coversAreCheckedKeptAndFallBack() throws Exception {
        launch();
        // mg_cover is the digest the download must match, and slot names the kept file. Covers are
        // kept as slot.digest.png in mobile-covers.
        WebResourceResponse cover = fetch(RED + "?mg_cover=" + RED_HASH + "&slot=hero");
        assertEquals("image/png", cover.getMimeType());
        File kept = new File(activity.getFilesDir(), "mobile-covers/hero." + RED_HASH + ".png");
        assertTrue(kept.isFile());
        // A download whose hash differs is refused, and the slot's earlier cover is served.
        String wrong = RED_HASH.replace('7', '8');
        assertArrayEquals(bytes(cover), bytes(fetch(RED + "?mg_cover=" + wrong + "&slot=hero")));
        assertFalse(new File(kept.getParentFile(), "hero." + wrong + ".png").exists());
        // A slot with no earlier cover has nothing to fall back to. A slot with path characters
        // such as "../x" is refused, so nothing is written outside the folder.
        assertEquals(503, fetch(RED + "?mg_cover=" + wrong + "&slot=other").getStatusCode());
        assertEquals(503, fetch(RED + "?mg_cover=" + RED_HASH + "&slot=../x").getStatusCode());
    }

    @Test
    public void coverFolderIsTrimmedPastOneGibibyte() throws Exception {
        launch();
        File folder = new File(activity.getFilesDir(), "mobile-covers");
        folder.mkdirs();
        File old = new File(folder, "old." + RED_HASH + ".png");
        // 1L << 30 is 1073741824 bytes. The old last-modified time of 1000000 ms makes this the
        // oldest file in the folder.
        try (RandomAccessFile file = new RandomAccessFile(old, "rw")) { file.setLength(1L << 30); }
        old.setLastModified(1_000_000L);
        // Keeping the new cover takes the folder past one gibibyte, so the oldest file is removed
        // and the new one stays.
        fetch(RED + "?mg_cover=" + RED_HASH + "&slot=new");
        assertFalse(old.exists());
        assertTrue(new File(folder, "new." + RED_HASH + ".png").exists());
    }

    @Test
    public void tilesAndVideosAreLeftToTheWebViewAndTheRestRefused() {
        launch();
        // PNG map tiles and store videos return null, so the WebView fetches them itself. A .jpg
        // tile, another host or plain http get 503.
        assertNull(fetch("https://tile.openstreetmap.org/5/17/10.png"));
        assertNull(fetch("https://store.example/video/intro.mp4"));
        assertEquals(503, fetch("https://tile.openstreetmap.org/5/17/10.jpg").getStatusCode());
        assertEquals(503, fetch("https://elsewhere.example/a.png").getStatusCode());
        assertEquals(503, fetch("http://store.example/image/catalog/red.png").getStatusCode());
    }

    private void pageFinished(String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void deepLinksOpenTheProductOnceThePageIsReady() {
        // The link from the launch intent is held until index.html finishes loading. Another page
        // finishing does not release it.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/p/42/")));
        assertNull(script());
        pageFinished(APP + "/assets/other.html");
        assertNull(script());
        pageFinished(APP + "/assets/index.html");
        assertEquals("window.briritraOpenLinkedProduct(42)", script());
        // On a page that is already ready, a new link runs the script at once. The index.php
        // product route works over http as well as the /p/ form.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://store.example/index.php?route=product/product&product_id=7")));
        assertEquals("window.briritraOpenLinkedProduct(7)", script());
        // Each of these links leaves the last script unchanged: another host, user info in the
        // authority, a ten-digit id, a category route, an ftp scheme, and an extra path segment
        // after the id.
        for (String link : new String[] {"https://elsewhere.example/p/5", "https://user@shop.example/p/5",
                "https://shop.example/p/9999999999", "https://shop.example/index.php?route=product/category&product_id=5",
                "ftp://shop.example/p/5", "https://shop.example/p/5/x"}) {
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(link, "window.briritraOpenLinkedProduct(7)", script());
        }
    }

    private void locate(int id) throws Exception {
        ((MainActivity.LocationBridge) shadowOf(web).getJavascriptInterface("BriritraLocation")).locate(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An elapsed-realtime stamp of now makes the fix recent. In locationErrors, a recent
        // last-known fix answers at once.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void locationAnswersFromTheFirstUpdate() throws Exception {
        launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With fine permission and GPS on, but no fix yet, locate waits and answers only when the
        // first update arrives.
        locate(3);
        assertNull(script());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(LocationManager.GPS_PROVIDER, fix(55.75, 37.62));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.briritraLocationResult(3,{\"latitude\":55.75,\"longitude\":37.62})", script());
    }

    @Test
    public void locationErrors() throws Exception {
        launch();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Id 0 gets no answer at all, so the script stays null.
        locate(0);
        assertNull(script());
        // No permission: the prompt comes first, and a refusal answers with an error.
        locate(1);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // While the first permission prompt is pending, a second request is answered with an error
        // at once.
        locate(2);
        assertTrue(script(), script().startsWith("window.briritraLocationResult(2,{error:"));
        // Request code 1001 with empty arrays counts as a refusal, and the pending id 1 gets its
        // error.
        activity.onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertTrue(script(), script().startsWith("window.briritraLocationResult(1,{\"error\":\"Разрешите"));
        // A recent fix answers at once; with no provider enabled, an error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(59.9, 30.3));
        locate(4);
        assertEquals("window.briritraLocationResult(4,{\"latitude\":59.9,\"longitude\":30.3})", script());
        // GPS was never enabled in this test, so turning off network and fused leaves no provider.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        locate(5);
        assertTrue(script(), script().startsWith("window.briritraLocationResult(5,{\"error\":\"Включите"));
        // A provider that never answers times out after 20 s.
        shadowOf(manager).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        locate(6);
        // Checking at 19 s and again 2 s later brackets the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(script().startsWith("window.briritraLocationResult(6"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(script(), script().startsWith("window.briritraLocationResult(6,{\"error\":\"Не удалось"));
    }

    @Test
    public void backGoesToThePage() {
        launch();
        // Back is passed to the page's script, which is guarded so a page without briritraBack
        // does not throw.
        activity.onBackPressed();
        assertEquals("window.briritraBack && window.briritraBack()", script());
    }
}
