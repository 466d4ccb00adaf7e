/*
 * Hosts one WebView that shows a bundled web app and stands between it and the network. Every
 * request passes through shouldInterceptRequest. Bundled assets come from the APK, and catalog and
 * content JSON is proxied to the store API with an ETag-checked local cache and a stale fallback.
 * Store images go through the installed HTTP response cache, map tiles and other store media load
 * directly, and anything else gets a 503 JSON stub. Script bridges let the page request a location
 * fix and end the full-screen splash, with answers sent back by calling window functions through
 * evaluateJavascript. Product ids from deep links are held in pendingProductId until the index
 * page has finished loading.
 */
package ru.briritra.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Host of the virtual origin the page loads from. Requests to it are answered locally and
     * never sent to the network.
     */
    private static final String APP_HOST = "appassets.androidplatform.net";
    /**
     * loadPublicData appends "catalog&" for catalog requests and then the validated query. So for
     * content requests, the first query word, such as "home", becomes the action value.
     */
    private static final String STORE_API = "https://store.example/index.php?route=app/v1&language=ru-ru&action=";
    /**
     * onRequestPermissionsResult matches this code so that it ignores results for any other
     * permission request.
     */
    private static final int LOCATION_PERMISSION = 1001;
    private WebView contentView;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Pending 20-second timeout, kept so that stopLocation can cancel it once a fix or an error
     * arrives.
     */
    private Runnable locationTimeout;
    private final Handler locationHandler = new Handler(Looper.getMainLooper());
    /**
     * Page-supplied id of the single location request in flight. Zero means idle, which is why the
     * bridge drops ids below 1.
     */
    private int locationRequestId;
    /**
     * Stays true from creation until finishSplash runs. While it is set, the insets listener
     * removes all padding so the splash covers the whole screen.
     */
    private boolean splashFullScreen = true;
    private FrameLayout safeArea;
    /**
     * Window state saved by enterSplash and restored by finishSplash.
     */
    private int savedSystemUi;
    private int savedCutoutMode;
    private AppUpdater updater;
    private MobileCoverCache coverCache;
    private PublicDataCache publicCache;
    /**
     * Product id from a deep link, waiting for the page to be ready. Zero means none is waiting.
     */
    private int pendingProductId;
    private boolean pageReady;

    /**
     * Exposed to page script. Bridge calls arrive off the UI thread, so the work is posted to the
     * UI thread, where the location fields are read and written.
     */
    public final class LocationBridge {
        @JavascriptInterface
        public void locate(int requestId) {
            if (requestId > 0) runOnUiThread(() -> requestLocation(requestId));
        }
    }

    /**
     * Lets the page end the splash early. finishSplash ignores repeated calls, so both this call
     * and the 12-second fallback may fire.
     */
    public final class SplashBridge {
        @JavascriptInterface
        public void finish() {
            runOnUiThread(() -> finishSplash());
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        pendingProductId = linkedProduct(getIntent());
        coverCache = new MobileCoverCache(getFilesDir());
        publicCache = new PublicDataCache(getApplicationContext());
        try {
            // Installs a process-wide HTTP cache of 1 GiB (1048576 × 1024 bytes) for store images,
            // but only if no cache is installed yet. A failed install is ignored, and store images
            // then skip the cached path.
            if (HttpResponseCache.getInstalled() == null) HttpResponseCache.install(new File(getCacheDir(), "store-images"), 1048576L * 1024);
        } catch (IOException ignored) { }
        contentView = new WebView(this);
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setAllowFileAccess(false);
        contentView.getSettings().setAllowContentAccess(false);
        contentView.getSettings().setSaveFormData(false);
        contentView.addJavascriptInterface(new StoreSession(this, contentView), "BriritraStore");
        contentView.getSettings().setUserAgentString(contentView.getSettings().getUserAgentString() + " BriritraAndroid (+https://store.example/)");
        contentView.addJavascriptInterface(new LocationBridge(), "BriritraLocation");
        contentView.addJavascriptInterface(new SplashBridge(), "BriritraSplash");
        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String loadedUrl) {
                // Only the bundled entry page sets readiness. A deep link that arrived earlier is
                // delivered here.
                if ("https://appassets.androidplatform.net/assets/index.html".equals(loadedUrl)) {
                    pageReady = true;
                    openPendingProduct();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Returning true for every URL stops all navigation, so the page has to handle
                // links on its own.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                if (!APP_HOST.equals(request.getUrl().getHost())) {
                    String remotePath = request.getUrl().getPath();
                    // Map tiles with a z/x/y.png path (zoom up to two digits, x and y up to seven)
                    // return null, so the WebView fetches them itself.
                    if (!request.isForMainFrame() && "https".equals(request.getUrl().getScheme())
                            && "tile.openstreetmap.org".equals(request.getUrl().getHost())
                            && remotePath != null && remotePath.matches("/[0-9]{1,2}/[0-9]{1,7}/[0-9]{1,7}\\.png")) {
                        return null;
                    }
                    // Only store images and videos may be loaded from outside the app assets.
                    boolean media = !request.isForMainFrame() && "https".equals(request.getUrl().getScheme())
                            && "store.example".equals(request.getUrl().getHost()) && remotePath != null
                            && (remotePath.startsWith("/image/") || isVideo(remotePath));
                    // Catalog images tagged with the mg_cover query parameter go through
                    // MobileCoverCache. A null result from it becomes the 503 stub.
                    if (media && remotePath.startsWith("/image/catalog/") && "GET".equals(request.getMethod())
                            && request.getUrl().getQueryParameter("mg_cover") != null) {
                        WebResourceResponse cover = coverCache.load(request.getUrl());
                        return cover == null ? unavailable() : cover;
                    }
                    // Store images that are not videos are fetched through the response cache.
                    // Videos, non-GET image requests, and images while no cache is installed reach
                    // the null below and load directly.
                    if (media && remotePath.startsWith("/image/") && !isVideo(remotePath)
                            && "GET".equals(request.getMethod()) && HttpResponseCache.getInstalled() != null) {
                        return loadStoreImage(request.getUrl().toString());
                    }
                    return media ? null : unavailable();
                }
                String path = request.getUrl().getPath();
                // The /cached variants drop their prefix so they share cache keys with the live
                // endpoints. They pass offline=true, which skips the network entirely.
                if ("/catalog".equals(path) || "/content".equals(path)) {
                    return loadPublicData(request, path, false);
                }
                if ("/cached/catalog".equals(path) || "/cached/content".equals(path)) {
                    return loadPublicData(request, path.substring("/cached".length()), true);
                }
                // Everything else must sit under /assets/ with no "..". A path such as
                // /assets/../x is refused before it reaches the asset manager.
                if (path == null || !path.startsWith("/assets/") || path.contains("..")) {
                    return unavailable();
                }
                String name = path.substring("/assets/".length());
                // The type is picked by file extension. Any name not matched here is labelled
                // image/jpeg.
                String mime = name.endsWith(".html") ? "text/html"
                        : name.endsWith(".css") ? "text/css"
                        : name.endsWith(".js") ? "application/javascript"
                        : name.endsWith(".png") ? "image/png"
                        : name.endsWith(".webp") ? "image/webp" : "image/jpeg";
                try {
                    return new WebResourceResponse(mime, null, getAssets().open(name));
                } catch (IOException ignored) {
                    return unavailable();
                }
            }
        });
        // On API 33 and later, back gestures reach goBack through the dispatcher. On older
        // versions they arrive through onBackPressed.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::goBack);
        }
        safeArea = new FrameLayout(this);
        safeArea.setBackgroundColor(Color.rgb(46, 50, 57));
        safeArea.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // On API 30 and later the window draws edge to edge and the container pads itself.
        // Clearing the light-status-bar flag keeps the bar icons light over the dark background.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            safeArea.setOnApplyWindowInsetsListener((viewGroup, insets) -> {
                // Including ime lets the keyboard push content up. Returning CONSUMED stops the
                // WebView from applying the same insets a second time.
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                if (splashFullScreen) {
                    viewGroup.setPadding(0, 0, 0, 0);
                } else {
                    viewGroup.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                }
                return WindowInsets.CONSUMED;
            });
        } else {
            getWindow().setStatusBarColor(Color.rgb(46, 50, 57));
        }
        setContentView(safeArea);
        enterSplash();
        // Forces the listener to run after enterSplash, so the padding matches the splash state
        // from the start.
        safeArea.requestApplyInsets();
        contentView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        // Fallback so that the splash ends after 12 seconds even if the page never calls finish.
        contentView.postDelayed(this::finishSplash, 12000);
        updater = new AppUpdater(this);
        updater.check();
    }

    /**
     * Accepts only VIEW intents with http or https for one of the two store hosts and no user
     * info. The path must be /p/<digits> with an optional trailing slash, or
     * /index.php?route=product/product&product_id=<digits>. For example, /p/42/ gives segments
     * ["p","42"] and returns 42. Any other shape returns 0. So does a ten-digit value beyond int
     * range, such as 9999999999, because parseInt throws.
     */
    private static int linkedProduct(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return 0;
        Uri uri = intent.getData();
        if (uri == null || !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) return 0;
        if (!("shop.example".equalsIgnoreCase(uri.getHost()) || "store.example".equalsIgnoreCase(uri.getHost()))
                || uri.getUserInfo() != null) return 0;
        String path = uri.getPath();
        String value = null;
        if (path != null && path.matches("/p/[0-9]{1,10}/?")) {
            value = uri.getPathSegments().get(1);
        } else if ("/index.php".equals(path) && "product/product".equals(uri.getQueryParameter("route"))) {
            value = uri.getQueryParameter("product_id");
        } else {
            return 0;
        }
        if (value == null || !value.matches("[0-9]{1,10}")) return 0;
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return 0; }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest link. Only a positive id replaces the
        // pending one, so a non-product intent leaves an earlier pending id in place.
        setIntent(intent);
        int productId = linkedProduct(intent);
        if (productId > 0) {
            pendingProductId = productId;
            openPendingProduct();
        }
    }

    /**
     * Runs from both onPageFinished and onNewIntent, and whichever comes second does the work.
     * Clearing the id afterwards makes each link open once.
     */
    private void openPendingProduct() {
        if (!pageReady || pendingProductId == 0) return;
        String script = "window.briritraOpenLinkedProduct(" + pendingProductId + ")";
        contentView.evaluateJavascript(script, null);
        pendingProductId = 0;
    }

    /**
     * Hides the system bars and lays the window out into the display cutout. The cutout mode is
     * saved first so finishSplash can restore it. On API 30 and later the bars are shown again
     * through the controller, not through saved flags.
     */
    private void enterSplash() {
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            savedCutoutMode = attrs.layoutInDisplayCutoutMode;
            attrs.layoutInDisplayCutoutMode = android.os.Build.VERSION.SDK_INT >= 30
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.hide(WindowInsets.Type.systemBars());
        } else {
            View decor = getWindow().getDecorView();
            savedSystemUi = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(savedSystemUi | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void finishSplash() {
        // Returns early if the splash has already ended or the activity is gone, which makes
        // repeated and late calls harmless.
        if (!splashFullScreen || isDestroyed()) return;
        splashFullScreen = false;
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = savedCutoutMode;
            getWindow().setAttributes(attrs);
        }
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(savedSystemUi);
            // Below API 30 no insets listener is installed, so the container relies on
            // fitsSystemWindows to avoid the bars.
            safeArea.setFitsSystemWindows(true);
        }
        // Re-applies insets so the listener pads for the real bars now that splashFullScreen is
        // false.
        safeArea.requestApplyInsets();
    }

    /**
     * Handles one request at a time. A second id that arrives while another is pending gets an
     * immediate error under its own id, and the first request carries on. The id is stored before
     * the permission prompt so that onRequestPermissionsResult knows a request is waiting.
     */
    private void requestLocation(int requestId) {
        if (isDestroyed()) return;
        if (locationRequestId != 0) {
            contentView.evaluateJavascript("window.briritraLocationResult(" + requestId
                    + ",{error:'Дождитесь завершения текущего запроса геопозиции.'})", null);
            return;
        }
        locationRequestId = requestId;
        if (hasLocationPermission()) {
            findLocation();
        } else {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION);
        }
    }

    /**
     * Either permission is enough. findLocation chooses its providers according to which one is
     * held.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestId, permissions, results);
        // Checks the real permission state instead of reading the results array.
        if (requestId != LOCATION_PERMISSION || locationRequestId == 0) return;
        if (hasLocationPermission()) findLocation();
        else completeLocation(null, "Разрешите доступ к геопозиции для Моделюги в настройках Android.");
    }

    private void findLocation() {
        locationManager = getSystemService(LocationManager.class);
        if (locationManager == null) {
            completeLocation(null, "Сервис геолокации недоступен.");
            return;
        }
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // With fine permission, the network and GPS providers are used. With coarse only, network
        // plus fused on API 31 and later, otherwise network alone. Network is always tried first.
        String[] providers = fine
                ? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }
                : android.os.Build.VERSION.SDK_INT >= 31
                ? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER }
                : new String[] { LocationManager.NETWORK_PROVIDER };
        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) { completeLocation(location, null); }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        };
        boolean started = false;
        // The first enabled provider with a fix under a minute old answers at once. Otherwise
        // every enabled provider starts updates, and the first callback from any of them wins,
        // because completeLocation removes the listener. A provider that throws is skipped.
        for (String provider : providers) {
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                // A fix younger than a minute is answered right away.
                Location cached = locationManager.getLastKnownLocation(provider);
                // 60_000_000_000 ns is 60 s, measured on the elapsed-realtime clock, so changes to
                // the wall clock do not affect the age check.
                if (cached != null && SystemClock.elapsedRealtimeNanos() - cached.getElapsedRealtimeNanos() <= 60_000_000_000L) {
                    completeLocation(cached, null);
                    return;
                }
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                started = true;
            } catch (IllegalArgumentException | SecurityException ignored) { }
        }
        if (!started) {
            completeLocation(null, "Включите геолокацию в Android. Для GPS может потребоваться точная геопозиция.");
            return;
        }
        // If no provider reports within 20 seconds, the page receives an error.
        locationTimeout = () -> completeLocation(null, "Не удалось определить координаты. Повторите попытку или выберите точку на карте.");
        locationHandler.postDelayed(locationTimeout, 20_000);
    }

    /**
     * Clears both fields, so calling it again does nothing.
     */
    private void stopLocation() {
        if (locationTimeout != null) locationHandler.removeCallbacks(locationTimeout);
        if (locationListener != null && locationManager != null) {
            try { locationManager.removeUpdates(locationListener); } catch (SecurityException ignored) { }
        }
        locationTimeout = null;
        locationListener = null;
    }

    /**
     * Zeroes the id first, so a late second callback or the timeout arriving after a fix finds 0
     * and sends nothing. The error text is JSON-quoted, and coordinates are written as raw
     * doubles. For example, id 7 gives
     * window.briritraLocationResult(7,{"latitude":55.7,"longitude":37.6}).
     */
    private void completeLocation(Location location, String error) {
        int requestId = locationRequestId;
        locationRequestId = 0;
        stopLocation();
        if (requestId == 0 || isDestroyed()) return;
        String result = location == null
                ? "{\"error\":" + JSONObject.quote(error) + "}"
                : "{\"latitude\":" + location.getLatitude() + ",\"longitude\":" + location.getLongitude() + "}";
        contentView.evaluateJavascript("window.briritraLocationResult(" + requestId + "," + result + ")", null);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // Back is left to the page. If the page defines no briritraBack, nothing happens and the
        // activity stays open.
        contentView.evaluateJavascript("window.briritraBack && window.briritraBack()", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updater != null) updater.resumed();
    }

    @Override
    protected void onDestroy() {
        // Stops the listener and the timeout before teardown so neither outlives the activity.
        stopLocation();
        if (updater != null) updater.close();
        super.onDestroy();
    }

    /**
     * The whole encoded query must match a fixed pattern for its endpoint, with parameters in a
     * fixed order. Valid examples are catalog
     * "limit=12&page=3&selection=featured&stock=in&sort=price-asc" and content
     * "product&product_id=15" or "search&page=1&q=abc". Non-GET requests, extra parameters or
     * reordered parameters get 503.
     */
    private WebResourceResponse loadPublicData(WebResourceRequest request, String path, boolean offline) {
        String query = request.getUrl().getEncodedQuery();
        boolean catalog = "/catalog".equals(path);
        String queryPattern = catalog
                ? "(limit=100&page=1&selection=home-novelties|(all=1&)?limit=12&page=[1-9][0-9]{0,3}(&selection=(featured|promotions))?(&ids=[1-9][0-9]{0,9}(,[1-9][0-9]{0,9}){0,40})?)"
                + "(&manufacturer_id=[1-9][0-9]{0,9})?(&scale=[1-9][0-9]{0,5})?(&stock=(in|out))?(&sort=price-(asc|desc))?"
                : "(home|contacts|product&product_id=[1-9][0-9]{0,9}|articles&topic_id=[1-9][0-9]{0,9}&page=[1-9][0-9]{0,3}|"
                + "search&page=[1-9][0-9]{0,3}&q=([A-Za-z0-9*_.+~-]|%[0-9A-Fa-f]{2}){1,480}|"
                + "promotions(&campaign=[1-9][0-9]{0,9}&page=[1-9][0-9]{0,3})?|"
                + "reviews&product_id=[1-9][0-9]{0,9}&page=[1-9][0-9]{0,3})";
        if (!"GET".equals(request.getMethod()) || query == null || !query.matches(queryPattern)) {
            return unavailable();
        }
        // The key is the endpoint plus the raw query, for example "/catalog?limit=12&page=2", and
        // it is shared by the live and /cached variants.
        String key = path + "?" + query;
        PublicDataCache.Entry entry = publicCache.read(key);
        if (entry == null) {
            // Move entries left in the older preferences storage into the cache.
            SharedPreferences previous = getSharedPreferences("store-public-content-v1", MODE_PRIVATE);
            String oldBody = previous.getString(key, null);
            if (oldBody != null) {
                entry = new PublicDataCache.Entry(oldBody, previous.getString(key + "/etag", null));
                publicCache.write(key, entry.body, entry.etag);
                previous.edit().remove(key).remove(key + "/etag").apply();
            }
        }
        String body = entry == null ? null : entry.body;
        String etag = entry == null ? null : entry.etag;
        // In offline mode the cached body is served with the offline header set to "0", or 503
        // when nothing is cached.
        if (offline) return body == null ? unavailable() : json(body, false);
        HttpURLConnection connection = null;
        try {
            String upstream = STORE_API + (catalog ? "catalog&" : "") + query;
            connection = (HttpURLConnection) new URL(upstream).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            // Redirects are not followed, so a 3xx response counts as a non-200 status and falls
            // back to the cache.
            connection.setInstanceFollowRedirects(false);
            // The ETag is sent only when there is a cached body to reuse if the server answers
            // 304.
            if (body != null && etag != null) connection.setRequestProperty("If-None-Match", etag);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && body != null) return json(body, false);
            // Any other non-200 status serves the stale body with the offline header "1", or 503
            // when nothing is cached.
            if (status != HttpURLConnection.HTTP_OK) return body == null ? unavailable() : json(body, true);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The body is capped at 1 MiB (1 048 576 bytes). Beyond that, the partial read
                    // is dropped, the cache is left unchanged and the stale body is served.
                    if (output.size() + read > 1_048_576) return body == null ? unavailable() : json(body, true);
                    output.write(buffer, 0, read);
                }
                String fresh = new String(output.toByteArray(), StandardCharsets.UTF_8);
                // Stores the new body together with its ETag header, which may be null. A null
                // ETag means the next request sends no If-None-Match.
                publicCache.write(key, fresh, connection.getHeaderField("ETag"));
                return json(fresh, false);
            }
        } catch (IOException ignored) {
            // Connect or read failures, each limited to 6 s, fall back the same way as a bad
            // status.
            return body == null ? unavailable() : json(body, true);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Always answers with status 200. The X-Briritra-Offline header is "1" only for a stale body
     * served after a failed refresh.
     */
    private WebResourceResponse json(String body, boolean offline) {
        return new WebResourceResponse("application/json", "UTF-8", 200, "OK",
                Collections.singletonMap("X-Briritra-Offline", offline ? "1" : "0"),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * First lets the cache serve a copy up to 900 s old, or else the network. If that returns
     * nothing, it asks for any cached copy regardless of age. A final null lets the WebView fetch
     * the image itself.
     */
    private WebResourceResponse loadStoreImage(String url) {
        WebResourceResponse fresh = cachedImageRequest(url, "max-age=900");
        return fresh != null ? fresh : cachedImageRequest(url, "only-if-cached, max-stale=2147483647");
    }

    /**
     * Returns a response only for status 200 with one of the listed image types, matched
     * case-insensitively. A cache miss under only-if-cached gives a non-200 status, so it returns
     * null.
     */
    private WebResourceResponse cachedImageRequest(String url, String policy) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Cache-Control", policy);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String type = connection.getContentType();
                if (type != null && type.matches("(?i)image/(jpeg|png|webp|gif|avif|bmp|x-icon)")) {
                    InputStream input = connection.getInputStream();
                    HttpURLConnection active = connection;
                    // The connection stays open until WebView closes the stream.
                    return new WebResourceResponse(type, null, new FilterInputStream(input) {
                        @Override public void close() throws IOException {
                            try { super.close(); } finally { active.disconnect(); }
                        }
                    });
                }
            }
        } catch (IOException ignored) { }
        // Reached on a non-200 status, a disallowed content type or an IOException, all of which
        // close the connection here.
        if (connection != null) connection.disconnect();
        return null;
    }

    /**
     * Lowercases the path first so that .MP4 also matches. Paths under /image/ ending in .mp4 or
     * .webm count as video, which keeps them out of the image cache.
     */
    private boolean isVideo(String path) {
        String value = path.toLowerCase(java.util.Locale.ROOT);
        return (value.startsWith("/video/") || value.startsWith("/media/") || value.startsWith("/image/"))
                && (value.endsWith(".mp4") || value.endsWith(".webm"));
    }

    /**
     * Every refused or failed request gets this 503 with a "{}" body, so the page sees a JSON
     * error rather than a network failure.
     */
    private WebResourceResponse unavailable() {
        return new WebResourceResponse("application/json", "UTF-8", 503, "Unavailable", Collections.emptyMap(),
                new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
    }
}
