/*
 * Bridges a WebView page to the store's server. The page calls the JavascriptInterface methods,
 * which check their arguments and then send form-encoded requests through the private request
 * helper. Each method hands back the server body as a string, or a small {"error":...} object
 * built by error. All calls share one cookie store and customerToken: login and register fill them
 * through acceptAccountSession, which also saves them via SessionStorage, and restoreSession
 * reloads them at construction. Routes under app/v1 are used only while a token is held, guests
 * use the plain checkout routes, and most methods are synchronized so the bridge thread and the
 * map worker never interleave over that shared state.
 */
package ru.briritra.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreSession {
    /**
     * Every request URL is this prefix plus a route that may carry extra query parameters joined
     * with '&'. For example, accountData("orders&page=2") sends route app/v1&action=orders&page=2.
     */
    private static final String STORE = "https://shop.example/index.php?language=ru-ru&route=";
    /**
     * Captures the 26-character form token from the login page HTML; login sends it back as a
     * query parameter of the login post.
     */
    private static final Pattern LOGIN_TOKEN =
        Pattern.compile("login_token=([A-Za-z0-9]{26})");
    /**
     * Key under which every cookie is stored and looked up, and the only host that
     * acceptAccountSession accepts redirects from.
     */
    private static final URI STORE_ORIGIN = URI.create("https://shop.example/");
    private final Activity activity;
    private final WebView view;
    private final SessionStorage storage;
    /**
     * Cookies live in memory for this object only; restoreSession and persistSession copy them to
     * and from storage. ACCEPT_ORIGINAL_SERVER drops cookies whose domain does not match the
     * responding host.
     */
    private final CookieManager cookies =
        new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    /**
     * Empty means guest. A non-empty value switches cart calls to app/v1 routes and unlocks the
     * account methods. It is set only by acceptAccountSession and restoreSession, and cleared only
     * by forgetSession.
     */
    private String customerToken = "";
    /**
     * Epoch milliseconds after which a restored session is discarded; zero whenever no session is
     * held.
     */
    private long sessionExpires;

    StoreSession(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
        this.storage = new SessionStorage(activity);
        // Runs before any bridge call can arrive, so a still-valid saved session is in effect from
        // the first request.
        restoreSession();
    }

    /**
     * A record without a token means nothing was saved. An expired date, an empty cookie list or
     * any parse error clears everything through forgetSession. The token is assigned last, so it
     * is never set unless the cookies were loaded.
     */
    private void restoreSession() {
        try {
            JSONObject stored = storage.read();
            if (!stored.has("token")) {
                return;
            }
            sessionExpires = stored.getLong("expires");
            if (sessionExpires <= System.currentTimeMillis()) {
                forgetSession();
                return;
            }
            JSONArray values = stored.getJSONArray("cookies");
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                HttpCookie cookie = new HttpCookie(value.getString("name"), value.getString("value"));
                // Only name, value and path are saved, so the other attributes are fixed here on
                // reload rather than read back.
                cookie.setPath(value.optString("path", "/"));
                cookie.setSecure(true);
                cookie.setHttpOnly(true);
                cookie.setVersion(0);
                cookies.getCookieStore().add(STORE_ORIGIN, cookie);
            }
            // Checked after the loop: a saved token with no cookies counts as no session at all.
            if (values.length() == 0) {
                forgetSession();
                return;
            }
            customerToken = stored.getString("token");
        } catch (Exception ignored) {
            forgetSession();
        }
    }

    /**
     * Saves only the unexpired cookies for the store origin, with the token and expiry. When none
     * are left it throws, so a token is never written without cookies.
     */
    private void persistSession() throws Exception {
        JSONArray values = new JSONArray();
        for (HttpCookie cookie : cookies.getCookieStore().get(STORE_ORIGIN)) {
            if (!cookie.hasExpired()) {
                values.put(new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("path", cookie.getPath() == null ? "/" : cookie.getPath()));
            }
        }
        if (values.length() == 0) throw new IOException("No store session cookie");
        storage.write(new JSONObject()
            .put("token", customerToken)
            .put("expires", sessionExpires)
            .put("cookies", values));
    }

    /**
     * Clears memory and storage together, including any guest cookies. Callers rely on
     * customerToken being empty afterwards, so later calls fall back to guest routes.
     */
    private void forgetSession() {
        customerToken = "";
        sessionExpires = 0;
        cookies.getCookieStore().removeAll();
        storage.clear();
    }

    /**
     * Fetches the login page for its form token, then posts the credentials with remember=1 and
     * lets acceptAccountSession judge the JSON redirect. Any existing session is cleared first, so
     * a failed login leaves the user signed out. The store's warning text, when present, becomes
     * the error message.
     */
    @JavascriptInterface
    public synchronized String login(String email, String password) {
        // Length bounds are checked before any network call; 254 is the usual upper limit for an
        // email address.
        if (email == null || password == null || email.length() > 254 || password.length() > 1024) {
            return error("Проверьте адрес электронной почты и пароль.");
        }
        if (!customerToken.isEmpty()) {
            forgetSession();
        }
        try {
            Matcher form = LOGIN_TOKEN.matcher(request("account/login", null));
            if (!form.find()) {
                return error("Не удалось открыть форму входа.");
            }
            JSONObject response = new JSONObject(request(
                "account/login.login&login_token=" + form.group(1),
                "email=" + encode(email)
                    + "&password=" + encode(password)
                    + "&remember=1"));
            if (acceptAccountSession(response, "account/account")) {
                return "{\"success\":true}";
            }
            JSONObject errors = response.optJSONObject("error");
            return error(errors == null
                ? "Не удалось войти. Повторите попытку."
                : errors.optString("warning", "Проверьте адрес электронной почты и пароль."));
        } catch (Exception ignored) {
            return error("Проверьте соединение с интернетом.");
        }
    }

    /**
     * Accepts the response only when it has no error and its redirect is an https URL on the store
     * host, with no user info and the default port or 443. Its route must also be one of
     * expectedRoutes, and its customer_token must be 26 letters or digits. The token is then kept
     * and the session given 30 days. A failed persist only clears storage, and the in-memory
     * session still counts as signed in.
     */
    private boolean acceptAccountSession(JSONObject response, String... expectedRoutes) {
        if (response.has("error")) return false;
        // The redirect arrives HTML-escaped, so &amp; is turned back into & before the query is
        // parsed.
        Uri redirect = Uri.parse(response.optString("redirect").replace("&amp;", "&"));
        if (!"https".equals(redirect.getScheme())
            || !STORE_ORIGIN.getHost().equals(redirect.getHost())
            || redirect.getUserInfo() != null
            || (redirect.getPort() != -1 && redirect.getPort() != 443)) {
            return false;
        }
        String route = redirect.getQueryParameter("route");
        String token = redirect.getQueryParameter("customer_token");
        if (!Arrays.asList(expectedRoutes).contains(route) || token == null
            || !token.matches("[A-Za-z0-9]{26}")) {
            return false;
        }
        customerToken = token;
        // 30 days in milliseconds: 30*24*60*60*1000 = 2,592,000,000, which exceeds int range; the
        // 30L keeps the product in long.
        sessionExpires = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
        try {
            persistSession();
        } catch (Exception ignored) {
            storage.clear();
        }
        return true;
    }

    @JavascriptInterface
    public synchronized String addToCart(int productId) {
        return addProductQuantity(productId, 1);
    }

    /**
     * Guests post to the store's cart route; signed-in customers use the app API. Only a response
     * with a success key counts as added. A string error is passed on, and any other error shape
     * gets the generic message.
     */
    @JavascriptInterface
    public synchronized String addProductQuantity(int productId, int quantity) {
        // Quantity must be 1..999 here; zero is rejected, unlike in changeQuantity, where it means
        // remove.
        if (productId < 1 || quantity < 1 || quantity > 999) {
            return error("Товар не найден.");
        }
        try {
            JSONObject response = new JSONObject(request(
                customerToken.isEmpty() ? "checkout/cart.add" : "app/v1&action=cart-add",
                "product_id=" + productId + "&quantity=" + quantity));
            if (response.has("success")) return "{\"success\":true}";
            Object error = response.opt("error");
            return error(error instanceof String
                ? (String) error : "Не удалось добавить товар.");
        } catch (Exception ignored) {
            return error("Проверьте соединение с интернетом.");
        }
    }

    @JavascriptInterface
    public synchronized String cart() {
        try {
            return request(customerToken.isEmpty()
                ? "checkout/cart.appList" : "app/v1&action=cart", null);
        } catch (Exception ignored) {
            return error("Проверьте соединение с интернетом.");
        }
    }

    @JavascriptInterface
    public synchronized String changeQuantity(int key, int quantity) {
        if (key < 1 || quantity < 0 || quantity > 999) {
            return error("Проверьте количество.");
        }
        try {
            String body;
            if (quantity == 0) {
                body = customerToken.isEmpty()
                    ? request("checkout/cart.remove&key=" + key, null)
                    : request("app/v1&action=cart-remove", "key=" + key);
            } else {
                body = request(customerToken.isEmpty()
                        ? "checkout/cart.edit" : "app/v1&action=cart-edit",
                    "key=" + key + "&quantity=" + quantity);
            }
            JSONObject response = new JSONObject(body);
            if (response.has("error")) {
                // optString turns a non-string error value into its text form, so an error object
                // is still reported.
                return error(response.optString("error", "Не удалось изменить корзину."));
            }
            return cart();
        } catch (Exception ignored) {
            return error("Проверьте соединение с интернетом.");
        }
    }

    @JavascriptInterface
    public void openBannerUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.length() > 4096) return;
        Uri target = Uri.parse(rawUrl);
        if (!target.isHierarchical() || target.getHost() == null
            || target.getUserInfo() != null
            || (!"https".equals(target.getScheme()) && !"http".equals(target.getScheme()))) {
            return;
        }
        // startActivity must run on the UI thread, and the activity may finish before the task
        // runs, hence the check inside.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, target)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException | SecurityException error) {
                Toast.makeText(activity, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void shareProduct(int productId, String productName) {
        if (productId < 1 || productName == null) return;
        // Names longer than 512 characters are cut to their first 512.
        String name = productName.length() > 512 ? productName.substring(0, 512) : productName;
        String url = "https://shop.example/p/" + productId;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            String message = "Посмотрите, что нашлось на shop.example!\n" + name + "\n" + url;
            Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, message);
            try {
                activity.startActivity(Intent.createChooser(intent, "Поделиться товаром"));
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // The clipboard may be unavailable; the toast then says sharing could not open
                // instead of claiming a copy.
                ClipboardManager clipboard =
                    activity.getSystemService(ClipboardManager.class);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(name, message));
                }
                Toast.makeText(activity,
                    clipboard == null ? "Не удалось открыть меню «Поделиться»"
                        : "Название и ссылка скопированы",
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public synchronized String writeReview(
        int productId, String author, String text, int rating) {
        if (productId < 1 || author == null || text == null
            || author.length() > 25 || text.length() > 1000
            || rating < 1 || rating > 5) {
            return error("Проверьте поля отзыва.");
        }
        try {
            String page = request("product/product&product_id=" + productId, null);
            // A page without this token means the review form is not offered for the product.
            Matcher token = Pattern.compile("review_token=([A-Za-z0-9]{32})").matcher(page);
            if (!token.find()) return error("Форма отзывов для этого товара недоступна.");
            return request("product/review.write&product_id=" + productId
                    + "&review_token=" + token.group(1),
                "author=" + encode(author) + "&text=" + encode(text) + "&rating=" + rating);
        } catch (Exception ignored) {
            return error("Не удалось отправить отзыв. Проверьте соединение.");
        }
    }

    @JavascriptInterface
    public synchronized boolean signedIn() {
        return !customerToken.isEmpty();
    }

    @JavascriptInterface
    public synchronized void logout() {
        try {
            if (!customerToken.isEmpty()) request("account/logout", null);
        } catch (Exception ignored) {
            // The local session is cleared below either way.
        } finally {
            forgetSession();
        }
    }

    @JavascriptInterface
    public synchronized String profile() {
        return accountData("profile");
    }

    @JavascriptInterface
    public synchronized String saveProfile(
        String firstName, String lastName, String email, String phone) {
        // login_required is returned without a request so the page can ask the user to sign in.
        if (customerToken.isEmpty()) return "{\"login_required\":true}";
        try {
            return request("app/v1&action=profile-save",
                "firstname=" + encode(firstName)
                    + "&lastname=" + encode(lastName)
                    + "&email=" + encode(email)
                    + "&telephone=" + encode(phone));
        } catch (Exception ignored) {
            return error("Не удалось сохранить данные. Проверьте соединение.");
        }
    }

    @JavascriptInterface
    public synchronized String recentlyViewed(int page) {
        // Page is clamped to 1..1000; for example, 0 becomes 1 and 5000 becomes 1000.
        return accountData("recent-products&page="
            + Math.max(1, Math.min(1000, page)));
    }

    @JavascriptInterface
    public synchronized void recordView(int productId) {
        if (customerToken.isEmpty() || productId < 1) return;
        try {
            request("app/v1&action=recent-record", "product_id=" + productId);
        } catch (Exception ignored) {
            // Failures to record a view are ignored.
        }
    }

    @JavascriptInterface
    public synchronized String orders(int page) {
        return accountData("orders&page=" + Math.max(1, Math.min(1000, page)));
    }

    @JavascriptInterface
    public synchronized String accountScreen(String action, int id, int page) {
        if (action == null || !action.matches(
            "address-details|order-details|returns|return-details|return-options"
                + "|transactions|newsletter")) {
            return error("Раздел не найден.");
        }
        return accountData(action + "&id=" + Math.max(0, id)
            + "&page=" + Math.max(1, Math.min(1000, page)));
    }

    @JavascriptInterface
    public synchronized String accountChange(String action, String payload) {
        if (customerToken.isEmpty()) return "{\"login_required\":true}";
        if (action == null || !action.matches(
            "newsletter-save|password-save|address-delete|address-default|return-save")
            || payload == null || payload.length() > 4096) {
            return error("Проверьте данные формы.");
        }
        try {
            JSONObject data = new JSONObject(payload);
            String body;
            if ("password-save".equals(action)) {
                // getString throws when a field is missing, which ends in the generic save error
                // below.
                body = "password=" + encode(data.getString("password"))
                    + "&confirm=" + encode(data.getString("confirm"));
            } else if ("newsletter-save".equals(action)) {
                body = "newsletter=" + (data.optBoolean("newsletter") ? "1" : "0");
            } else if ("return-save".equals(action)) {
                StringBuilder returnBody = new StringBuilder();
                for (String field : new String[]{
                    "order", "product", "quantity", "reason", "opened", "comment", "agree"}) {
                    if (returnBody.length() > 0) returnBody.append('&');
                    returnBody.append(field)
                        .append('=').append(encode(data.optString(field)));
                }
                body = returnBody.toString();
            } else {
                // optInt yields 0 for a missing or non-numeric id, which the next check rejects.
                int id = data.optInt("id");
                if (id < 1) return error("Адрес не найден.");
                body = "id=" + id;
            }
            return request("app/v1&action=" + action, body);
        } catch (Exception ignored) {
            return error("Не удалось сохранить изменения. Проверьте соединение.");
        }
    }

    /**
     * Shared GET for app/v1 account actions; guests get login_required without any request being
     * made.
     */
    private String accountData(String action) {
        if (customerToken.isEmpty()) return "{\"login_required\":true}";
        try {
            return request("app/v1&action=" + action, null);
        } catch (Exception ignored) {
            return error("Не удалось загрузить личный кабинет. Проверьте соединение "
                + "или войдите заново.");
        }
    }

    @JavascriptInterface
    public synchronized String wishlist(int page) {
        return wishlistRequest("wishlist&page=" + Math.max(1, Math.min(1000, page)), null);
    }

    @JavascriptInterface
    public synchronized String setWishlist(int productId, boolean selected) {
        if (productId < 1) return error("Товар не найден.");
        return wishlistRequest("wishlist-set", "product_id=" + productId
            + "&selected=" + (selected ? 1 : 0));
    }

    /**
     * Unlike accountData, guests get an error object rather than login_required.
     */
    private String wishlistRequest(String action, String body) {
        if (customerToken.isEmpty()) return error("Войдите в аккаунт.");
        try {
            return request("app/v1&action=" + action, body);
        } catch (Exception ignored) {
            return error("Не удалось обновить избранное. Проверьте вход и соединение.");
        }
    }

    @JavascriptInterface
    public synchronized String deliveryInfo() {
        try {
            return request("checkout/confirm.appDeliveryInfo", null);
        } catch (Exception ignored) {
            return error("Проверьте соединение с интернетом.");
        }
    }

    @JavascriptInterface
    public synchronized String regions() {
        return accountData("address-regions");
    }

    @JavascriptInterface
    public synchronized String saveAddress(String payload) {
        if (customerToken.isEmpty()) return "{\"login_required\":true}";
        if (payload == null || payload.length() > 4096) {
            return error("Проверьте поля адреса.");
        }
        try {
            JSONObject data = new JSONObject(payload);
            StringBuilder body = new StringBuilder();
            for (String field : new String[]{
                "firstname", "lastname", "postcode", "city", "address_1", "address_2",
                "zone_id", "ozon_delivery_type", "ozon_pickup_id", "default", "checkout"
            }) {
                if (body.length() > 0) body.append('&');
                body.append(field).append('=').append(encode(data.optString(field)));
            }
            int id = data.optInt("id");
            if (id > 0) body.append("&id=").append(id);
            return request("app/v1&action=" + (id > 0 ? "address-update" : "address-add"),
                body.toString());
        } catch (Exception ignored) {
            return error("Не удалось сохранить адрес. Проверьте соединение.");
        }
    }

    @JavascriptInterface
    public synchronized String register(String payload) {
        if (payload == null || payload.length() > 4096) {
            return error("Проверьте данные регистрации.");
        }
        try {
            JSONObject data = new JSONObject(payload);
            if (!"1".equals(data.optString("agree"))) {
                return error("Подтвердите согласие на обработку данных.");
            }
            String page = request("account/register", null);
            Matcher form = Pattern.compile("register_token=([A-Za-z0-9]{26})").matcher(page);
            if (!form.find()) return error("Не удалось открыть форму регистрации.");
            StringBuilder body = new StringBuilder("agree=1");
            for (String field : new String[]{
                "firstname", "lastname", "email", "telephone", "password"
            }) {
                body.append('&').append(field).append('=')
                    .append(encode(data.optString(field)));
            }
            JSONObject response = new JSONObject(
                request("account/register.register&register_token=" + form.group(1),
                    body.toString()));
            if (acceptAccountSession(response, "account/address.form", "account/account")) {
                return "{\"success\":true,\"authenticated\":true}";
            }
            // A redirect that carried a customer token but failed acceptAccountSession's checks is
            // reported as an error rather than passed through.
            if (response.optString("redirect").contains("customer_token=")) {
                return error("Не удалось открыть профиль. Войдите в аккаунт.");
            }
            // Return the store's response unchanged.
            return response.toString();
        } catch (Exception ignored) {
            return error("Не удалось отправить форму регистрации. Проверьте соединение.");
        }
    }

    @JavascriptInterface
    public synchronized String recover(String email) {
        if (email == null || email.length() > 254) {
            return error("Укажите адрес электронной почты.");
        }
        try {
            return request("account/forgotten.confirm", "email=" + encode(email));
        } catch (Exception ignored) {
            return error("Не удалось отправить запрос. Проверьте соединение.");
        }
    }

    @JavascriptInterface
    public synchronized String contactLegalText(int informationId) {
        if (informationId != 3 && informationId != 5) return "";
        try {
            return request("information/information&information_id=" + informationId,
                null);
        } catch (Exception ignored) {
            return "";
        }
    }

    @JavascriptInterface
    public synchronized String sendContact(
        String name, String email, String enquiry, boolean agreed) {
        if (!agreed || name == null || email == null || enquiry == null
            || name.length() > 128 || email.length() > 254 || enquiry.length() > 3000) {
            return error("Проверьте поля формы и подтвердите согласие.");
        }
        try {
            return request("information/contact.send",
                "name=" + encode(name) + "&email=" + encode(email)
                    + "&enquiry=" + encode(enquiry) + "&consent=1");
        } catch (Exception ignored) {
            return error("Не удалось отправить обращение. Проверьте соединение.");
        }
    }

    @JavascriptInterface
    public void lookupMap(int requestId, String mode, double latitude, double longitude, String query) {
        if (requestId <= 0
            || (!"courier".equals(mode)
                && !"pickup".equals(mode) && !"search".equals(mode))) return;
        // The bridge call returns at once; the helpers below are synchronized, so the worker waits
        // for any bridge request in progress.
        new Thread(() -> {
            String result;
            switch (mode) {
                case "courier":
                    result = courierAddressAt(latitude, longitude);
                    break;
                case "pickup":
                    result = pointsAt(latitude, longitude);
                    break;
                default:
                    result = points(query);
                    break;
            }
            // quote escapes the body into a string literal, so the page receives the raw text and
            // must parse it itself.
            String json = JSONObject.quote(result);
            activity.runOnUiThread(() -> {
                if (!activity.isDestroyed()) {
                    view.evaluateJavascript(
                        "window.briritraMapResult(" + requestId + "," + json + ")", null);
                }
            });
        }, "briritra-map").start();
    }

    /**
     * Rejects NaN, infinities and out-of-range degrees before anything is sent.
     */
    private synchronized String courierAddressAt(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
            || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return error("Выберите точку на карте.");
        }
        try {
            return request("localisation/address_map",
                "lat=" + latitude + "&lon=" + longitude);
        } catch (Exception ignored) {
            return error("Не удалось определить адрес. Попробуйте ещё раз или заполните его вручную.");
        }
    }

    private synchronized String pointsAt(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
            || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return error("Выберите точку на карте.");
        }
        try {
            // scope=address asks for points near a spot picked on the map.
            return request("localisation/ozon_points",
                "scope=address&lat=" + latitude + "&lon=" + longitude);
        } catch (Exception ignored) {
            return error("Не удалось загрузить ближайшие ПВЗ.");
        }
    }

    /**
     * Geocodes the query on the device with a Russian locale, takes the first match, then asks for
     * nearby points with scope=checkout. Geocoder failures, such as a missing service, land in the
     * catch.
     */
    private synchronized String points(String query) {
        if (query == null || query.length() > 250 || query.trim().isEmpty()) {
            return error("Укажите город и адрес.");
        }
        try {
            List<Address> matches =
                new Geocoder(activity, new Locale("ru"))
                    .getFromLocationName(query, 1);
            if (matches == null || matches.isEmpty()) {
                return error("Адрес не найден. Уточните город и улицу.");
            }
            Address address = matches.get(0);
            return request("localisation/ozon_points",
                "scope=checkout&lat=" + address.getLatitude()
                    + "&lon=" + address.getLongitude());
        } catch (Exception ignored) {
            return error("Поиск адреса недоступен. Попробуйте позже или выберите сохранённый ПВЗ.");
        }
    }

    @JavascriptInterface
    public synchronized String selectDelivery(int addressId, String pointId, boolean courier) {
        if (addressId < 1) return error("Выберите сохранённый адрес доставки.");
        if (!courier && (pointId == null || !pointId.matches("[0-9]{1,32}"))) {
            return error("Выберите ПВЗ Ozon.");
        }
        try {
            JSONObject response = new JSONObject(request(
                "checkout/shipping_method.applyDelivery",
                "delivery_type=" + (courier ? "courier" : "pickup")
                    + "&address_id=" + addressId
                    + "&point_id=" + (courier ? "" : pointId)));
            if (response.has("error")) return response.toString();
            return deliveryInfo();
        } catch (SocketTimeoutException ignored) {
            return error("Расчёт доставки занял слишком много времени. Повторите сохранение.");
        } catch (Exception ignored) {
            return error("Не удалось рассчитать доставку.");
        }
    }

    @JavascriptInterface
    public synchronized String startPayment(String orderToken, boolean acceptedTerms) {
        if (orderToken == null || !orderToken.matches("[a-f0-9]{64}")) {
            return error("Обновите оформление заказа.");
        }
        try {
            // An empty body is still non-null, so this is a POST whether or not terms were
            // accepted.
            request("checkout/payment_method.agree", acceptedTerms ? "agree=1" : "");
            // A 200 reply yields the body instead, which fails the host check below unless it is
            // itself such a URL.
            Uri payment = Uri.parse(request("checkout/confirm.startOzonPay",
                "token=" + orderToken, true));
            String host = payment.getHost();
            // The leading dot means a true subdomain matches, while a host that merely ends in the
            // same letters does not.
            if ("https".equals(payment.getScheme()) && host != null
                && (host.equals("ozon.ru") || host.endsWith(".ozon.ru")
                || host.equals("ozonbank.ru") || host.endsWith(".ozonbank.ru"))
                && payment.getUserInfo() == null) {
                activity.runOnUiThread(() -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, payment));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(activity, "Не удалось открыть Ozon Pay", Toast.LENGTH_SHORT).show();
                    }
                });
                return "{\"success\":true}";
            }
            return error("Не удалось открыть Ozon Pay.");
        } catch (Exception ignored) {
            return error("Не удалось открыть Ozon Pay. Проверьте доставку и повторите попытку.");
        }
    }

    /**
     * A null body makes this a GET.
     */
    private String request(String route, String body) throws Exception {
        return request(route, body, false);
    }

    /**
     * Handles cookies by hand: stored cookies for the URI go out as headers, and response
     * Set-Cookie headers are stored once the status is read. A 401 on app/v1 clears the session
     * and returns login_required JSON; any other non-200 status throws, as does a body over 1 MiB.
     */
    private String request(String route, String body, boolean returnLocation) throws Exception {
        URL url = new URL(STORE + route);
        URI uri = url.toURI();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects surface as their own status: startPayment reads their Location, and everywhere
        // else they are a non-200 status and throw.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        // Applying a delivery method gets a longer read timeout.
        connection.setReadTimeout(route.equals("checkout/shipping_method.applyDelivery") ? 25000 : 7000);
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        // The customer token is sent alongside the session cookies for app API routes.
        if (route.startsWith("app/v1&") && !customerToken.isEmpty()) {
            connection.setRequestProperty("X-Briritra-Customer-Token", customerToken);
        }
        // The cookie map holds a Cookie header whose values are joined with "; " into one request
        // header.
        Map<String, List<String>> stored = cookies.get(uri, Collections.emptyMap());
        for (Map.Entry<String, List<String>> value : stored.entrySet()) {
            connection.setRequestProperty(value.getKey(), String.join("; ", value.getValue()));
        }
        try {
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
                // The body length is known up front, so it is streamed with an exact
                // Content-Length.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int status = connection.getResponseCode();
            // Cookies are stored before the status checks, so redirects and errors still update
            // the session.
            cookies.put(uri, connection.getHeaderFields());
            if (returnLocation && (status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER)) {
                return connection.getHeaderField("Location");
            }
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                && route.startsWith("app/v1&")) {
                forgetSession();
                return "{\"login_required\":true,"
                    + "\"error\":\"Войдите в аккаунт.\"}";
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected store response");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // 1_048_576 bytes is 1 MiB. The check runs before each write, so a body of
                    // exactly 1 MiB passes and one more byte throws.
                    if (result.size() + read > 1_048_576) {
                        throw new IOException("Store response too large");
                    }
                    result.write(buffer, 0, read);
                }
                return new String(result.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Form-encodes with UTF-8, so a space becomes '+' and non-ASCII letters become %XX byte
     * escapes.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * quote escapes the message into a JSON string, so any text yields a valid {"error":...}
     * object.
     */
    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }
}
