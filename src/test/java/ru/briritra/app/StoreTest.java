/*
 * Calls the BriritraStore bridge (StoreSession) directly, as the page's JavaScript would, and
 * checks the JSON strings it returns against what StoreServer answers. IVAN with password secret12
 * is a customer the server already knows. store launches the activity on first use. restart
 * launches a new one, so anything still signed in must come back from SessionStorage. signUp
 * registers a unique customer, so tests that change account data do not touch each other's
 * records. Started intents, the clipboard and toasts are read through Robolectric shadows.
 * mapLookups swaps in a geocoder shadow and waits for background results with await.
 */
package ru.briritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The BriritraStore bridge (StoreSession) against the stand-in. */
public class StoreTest extends AppTest {
    private static final String IVAN = "ivan@shop.example";
    /**
     * Combined with nanoTime in sign-up emails, this counter keeps two sign-ups in one JVM from
     * sharing an address.
     */
    private static int customers;

    private StoreSession store() {
        // The first call in a test launches the activity; later calls reuse it and its bridge.
        if (activity == null) launch();
        return (StoreSession) shadowOf(web).getJavascriptInterface("BriritraStore");
    }

    /** A new activity in the same app, as after a restart. */
    private StoreSession restart() {
        // launch replaces the controller, activity and web fields, so store then returns the new
        // activity's bridge.
        launch();
        return store();
    }

    /** Registers a new customer, who is then signed in. */
    private StoreSession signUp() throws Exception {
        StoreSession store = store();
        String email = "user" + System.nanoTime() + "." + ++customers + "@shop.example";
        // register answers authenticated true, so the new customer is signed in without a separate
        // login call.
        assertEquals("{\"success\":true,\"authenticated\":true}", store.register(new JSONObject().put("agree", "1")
            .put("firstname", "Анна").put("lastname", "Смирнова").put("email", email)
            .put("telephone", "+79991112233").put("password", "secret12").toString()));
        return store;
    }

    private int addAddress(StoreSession store) throws Exception {
        // saveAddress answers with the new address_id. Zone 2 is one of the regions listed by
        // regions().
        return new JSONObject(store.saveAddress(new JSONObject().put("firstname", "Анна").put("lastname", "Смирнова")
            .put("city", "Санкт-Петербург").put("address_1", "Невский проспект, 28").put("zone_id", "2").toString()))
            .getInt("address_id");
    }

    private Intent started() {
        // Takes the next started activity, or null when the code under test started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void signInSurvivesARestartUntilLogout() {
        StoreSession store = store();
        assertEquals("{\"success\":true}", store.login(IVAN, "secret12"));
        assertTrue(store.signedIn());
        // The new activity is signed in only through the session record kept by SessionStorage.
        StoreSession again = restart();
        assertTrue(again.signedIn());
        assertTrue(again.profile().contains(IVAN));
        // logout clears the kept record, so the restart that follows comes up signed out.
        again.logout();
        assertFalse(again.signedIn());
        assertEquals("{\"login_required\":true}", again.profile());
        assertFalse(restart().signedIn());
    }

    @Test
    public void signInFailuresExpiryAndRefusedToken() throws Exception {
        StoreSession store = store();
        // A wrong password and an email lengthened by 254 characters give different errors, and
        // neither one signs in.
        assertTrue(store.login(IVAN, "wrong").contains("Неверный адрес"));
        assertTrue(store.login(IVAN + "x".repeat(254), "secret12").contains("Проверьте адрес"));
        assertFalse(store.signedIn());
        store.login(IVAN, "secret12");
        SessionStorage storage = new SessionStorage(activity);
        JSONObject saved = storage.read();
        // A token the store does not know gets a 401, which signs the app out.
        storage.write(new JSONObject(saved.toString()).put("token", "A".repeat(26)));
        StoreSession refused = restart();
        // The app reports signed in until a request is refused. The 401 on orders clears the kept
        // record to an empty object.
        assertTrue(refused.signedIn());
        assertTrue(refused.orders(1).startsWith("{\"login_required\":true,"));
        assertFalse(refused.signedIn());
        assertEquals(0, storage.read().length());
        // A saved session past its 30 days is dropped at start.
        storage.write(saved.put("expires", System.currentTimeMillis() - 1));
        assertFalse(restart().signedIn());
        assertEquals(0, storage.read().length());
    }

    @Test
    public void registrationNeedsConsentAndAFreeEmail() throws Exception {
        StoreSession store = store();
        // Without agree, the request is refused no matter what the other fields hold.
        assertTrue(store.register("{\"email\":\"a@b.c\"}").contains("Подтвердите согласие"));
        // The new customer signs out, so the next attempt runs as a guest.
        signUp().logout();
        String taken = store.register(new JSONObject().put("agree", "1").put("firstname", "Иван").put("lastname", "Петров")
            .put("email", IVAN).put("telephone", "123").put("password", "secret12").toString());
        // Field errors come as an error object keyed by field name, here email, because IVAN
        // already holds that address.
        assertTrue(taken, new JSONObject(taken).getJSONObject("error").has("email"));
        assertFalse(store.signedIn());
    }

    @Test
    public void passwordRecovery() throws Exception {
        // A known email gets success and an unknown one gets error; neither call needs a sign-in.
        assertTrue(new JSONObject(store().recover(IVAN)).has("success"));
        assertTrue(new JSONObject(store().recover("nobody@shop.example")).has("error"));
    }

    @Test
    public void guestAndCustomerCarts() throws Exception {
        StoreSession store = store();
        // A guest can add to the cart. Product 2 has no stock, and 1000 more of product 4 is
        // answered as not found.
        assertEquals("{\"success\":true}", store.addToCart(1));
        assertEquals("{\"success\":true}", store.addProductQuantity(4, 2));
        assertEquals("{\"error\":\"Недостаточно товара на складе.\"}", store.addProductQuantity(2, 1));
        assertTrue(store.addProductQuantity(4, 1000).contains("Товар не найден"));
        // Lines come in the order they were added: product 1 at index 0 and product 4 at index 1.
        JSONObject line = new JSONObject(store.cart()).getJSONArray("products").getJSONObject(1);
        assertEquals(4, line.getInt("product_id"));
        assertEquals(2, line.getInt("quantity"));
        // Lines are changed by their key, not by product id. Quantity 0 removes the line and
        // leaves only product 1.
        String changed = store.changeQuantity(line.getInt("key"), 3);
        assertTrue(changed, changed.contains("\"quantity\":3"));
        assertEquals(1, new JSONObject(store.changeQuantity(line.getInt("key"), 0)).getJSONArray("products").length());
        // Key 0 matches no line.
        assertTrue(store.changeQuantity(0, 1).contains("Проверьте количество"));
        // After sign-up the cart is the customer's own. The guest's lines are not in it, so
        // product 3 is the first and only line.
        signUp();
        assertEquals("{\"success\":true}", store.addProductQuantity(3, 2));
        JSONObject own = new JSONObject(store.cart()).getJSONArray("products").getJSONObject(0);
        assertEquals(3, own.getInt("product_id"));
        assertEquals(0, new JSONObject(store.changeQuantity(own.getInt("key"), 0)).getJSONArray("products").length());
    }

    @Test
    public void bannerLinksOpenOutsideOnlyForHttp() {
        StoreSession store = store();
        // A javascript: link and a link with user info start nothing; only the plain https link
        // opens a VIEW intent.
        store.openBannerUrl("javascript:alert(1)");
        store.openBannerUrl("https://user@shop.example/x");
        assertNull(started());
        store.openBannerUrl("https://shop.example/sale");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://shop.example/sale"), intent.getData());
    }

    @Test
    public void sharingFallsBackToTheClipboard() {
        StoreSession store = store();
        // The first share opens a chooser. Once checkActivities is on, no activity resolves, so
        // the second share copies the text and link to the clipboard.
        store.shareProduct(5, "Вертолёт Ми-8");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        store.shareProduct(5, "Вертолёт Ми-8");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Посмотрите, что нашлось на shop.example!\nВертолёт Ми-8\nhttps://shop.example/p/5",
            clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void reviews() throws Exception {
        StoreSession store = store();
        // A posted review appears on the public reviews route that the interceptor serves.
        assertTrue(new JSONObject(store.writeReview(3, "Олег", "Модель собралась без проблем.", 5)).has("success"));
        assertTrue(text(fetch("https://appassets.androidplatform.net/content?reviews&product_id=3&page=1")).contains("без проблем"));
        // A rating of 6 fails field checks, and unknown product 999 fails at sending.
        assertTrue(store.writeReview(3, "Олег", "Модель собралась без проблем.", 6).contains("Проверьте поля"));
        assertTrue(store.writeReview(999, "Олег", "Модель собралась без проблем.", 5).contains("Не удалось отправить"));
    }

    @Test
    public void profile() throws Exception {
        StoreSession store = store();
        // Signed out, saveProfile answers login_required without checking its fields.
        assertEquals("{\"login_required\":true}", store.saveProfile("Анна", "Иванова", "a@b.c", "123"));
        signUp();
        String email = "renamed" + System.nanoTime() + "@shop.example";
        assertTrue(new JSONObject(store.saveProfile("Анна", "Иванова", email, "+79990001122")).has("success"));
        assertTrue(store.profile().contains("\"lastname\":\"Иванова\",\"email\":\"" + email));
        // An empty firstname is refused with an error keyed firstname.
        assertTrue(new JSONObject(store.saveProfile("", "Иванова", email, "1")).getJSONObject("error").has("firstname"));
    }

    @Test
    public void recentlyViewed() throws Exception {
        StoreSession store = signUp();
        // The most recently viewed product comes first, so product 1 comes before 3.
        store.recordView(3);
        store.recordView(1);
        String recent = store.recentlyViewed(0);
        assertTrue(recent, recent.indexOf("\"product_id\":1") < recent.indexOf("\"product_id\":3"));
    }

    @Test
    public void ordersAndAccountScreens() throws Exception {
        StoreSession store = store();
        assertEquals("{\"login_required\":true}", store.orders(1));
        store.login(IVAN, "secret12");
        // A page of -5 still answers with orders, and order 1 comes first.
        assertEquals(1, new JSONObject(store.orders(-5)).getJSONArray("orders").getJSONObject(0).getInt("order_id"));
        // accountScreen picks a screen by name with an id and a page. A name it does not know,
        // such as profile, gets an error.
        assertTrue(store.accountScreen("order-details", 1, 1).contains("\"quantity\":1"));
        assertTrue(store.accountScreen("return-options", 0, 1).contains("reasons"));
        assertTrue(store.accountScreen("profile", 1, 1).contains("Раздел не найден"));
    }

    @Test
    public void accountChanges() throws Exception {
        StoreSession store = signUp();
        assertTrue(store.accountChange("newsletter-save", "{\"newsletter\":true}").contains("success"));
        assertEquals("{\"newsletter\":true}", store.accountScreen("newsletter", 0, 1));
        // Mismatched passwords give an error keyed confirm. A missing confirm fails to save, and
        // matching values save.
        assertTrue(store.accountChange("password-save", "{\"password\":\"newpass1\",\"confirm\":\"other\"}").contains("confirm"));
        assertTrue(store.accountChange("password-save", "{\"password\":\"newpass1\"}").contains("Не удалось сохранить"));
        assertTrue(store.accountChange("password-save", "{\"password\":\"newpass1\",\"confirm\":\"newpass1\"}").contains("success"));
        // Two addresses let the second become the default while the first is deleted; id 0 matches
        // none.
        int first = addAddress(store), second = addAddress(store);
        assertTrue(store.accountChange("address-default", "{\"id\":" + second + "}").contains("success"));
        assertTrue(store.accountChange("address-delete", "{\"id\":" + first + "}").contains("success"));
        assertTrue(store.accountChange("address-delete", "{\"id\":0}").contains("Адрес не найден"));
        // An action name the bridge does not know gets a generic check-your-data error.
        assertTrue(store.accountChange("drop-all", "{}").contains("Проверьте данные"));
        store.logout();
        // The return uses IVAN's order 1, so the test switches to that customer first.
        store.login(IVAN, "secret12");
        String saved = store.accountChange("return-save", "{\"order\":1,\"product\":1,\"quantity\":1,\"reason\":\"Брак\",\"agree\":1}");
        assertTrue(saved, saved.contains("success"));
        assertTrue(store.accountScreen("returns", 0, 1).contains("\"reason\":\"Брак\""));
    }

    @Test
    public void wishlist() throws Exception {
        // Signed out, setWishlist answers with a sign-in prompt and changes nothing.
        assertTrue(store().setWishlist(2, true).contains("Войдите"));
        StoreSession store = signUp();
        store.setWishlist(2, true);
        assertTrue(store.wishlist(1).contains("\"product_id\":2"));
        store.setWishlist(2, false);
        assertEquals("{\"products\":[]}", store.wishlist(1));
    }

    @Test
    public void regionsAndAddresses() throws Exception {
        StoreSession store = signUp();
        // regions lists zones with their ids, and zone 2 is the one addAddress uses.
        assertTrue(store.regions().contains("\"zone_id\":2,\"name\":\"Санкт-Петербург\""));
        int id = addAddress(store);
        assertTrue(store.saveAddress(new JSONObject().put("id", id).put("firstname", "Анна").put("lastname", "Смирнова")
            .put("city", "Москва").put("address_1", "Арбат, 20").put("zone_id", "1").toString()).contains("success"));
        assertTrue(store.accountScreen("address-details", id, 1).contains("\"city\":\"Москва\""));
        // An address without a zone is refused with an error naming zone_id.
        assertTrue(store.saveAddress("{\"city\":\"Москва\"}").contains("zone_id"));
    }

    @Test
    public void contactForm() throws Exception {
        StoreSession store = store();
        assertTrue(store.contactLegalText(3).contains("Политика"));
        // Id 3 returns policy text, and id 4 returns an empty string.
        assertEquals("", store.contactLegalText(4));
        assertTrue(store.sendContact("Иван", IVAN, "Когда будет новая партия?", true).contains("success"));
        // Without consent the message is refused.
        assertTrue(store.sendContact("Иван", IVAN, "Когда будет новая партия?", false).contains("подтвердите согласие"));
    }

    /** The device's geocoder, which Robolectric leaves empty: it finds every query near Nevsky Prospect. */
    @Implements(Geocoder.class)
    public static class NevskyGeocoder {
        /**
         * Replaces getFromLocationName: every name maps to one address at 59.935, 30.33, and max
         * is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address address = new Address(Locale.ROOT);
            address.setLatitude(59.935);
            address.setLongitude(30.33);
            return List.of(address);
        }
    }

    private String map(int id, String mode, double latitude, double longitude, String query) throws Exception {
        // Results arrive later through script. await waits for one that starts with this id, so an
        // earlier id's result does not count.
        store().lookupMap(id, mode, latitude, longitude, query);
        await(() -> script() != null && script().startsWith("window.briritraMapResult(" + id + ","));
        return script();
    }

    @Test
    @Config(shadows = NevskyGeocoder.class)
    public void mapLookups() throws Exception {
        // Courier mode looks up an address for the point. Pickup mode lists points with 1002
        // before 1001, and search geocodes the text to the shadow's point and lists 1003 first.
        assertTrue(map(1, "courier", 55.77, 37.6, null).contains("Тверская улица, 7"));
        String pickup = map(2, "pickup", 55.75, 37.59, null);
        assertTrue(pickup, pickup.indexOf("1002") < pickup.indexOf("1001"));
        String search = map(3, "search", 0, 0, "Невский 28");
        assertTrue(search, search.startsWith("window.briritraMapResult(3,\"{\\\"points\\\":[{\\\"id\\\":1003,"));
        // A latitude of 91 or NaN is rejected as out of range, and a blank query asks for a city.
        assertTrue(map(4, "courier", 91, 0, null).contains("Выберите точку"));
        assertTrue(map(5, "pickup", Double.NaN, 0, null).contains("Выберите точку"));
        assertTrue(map(6, "search", 0, 0, " ").contains("Укажите город"));
        // Right after these two calls, the last script is still id 6's: neither the unknown mode
        // "route" nor id 0 has put a result in its place by then.
        store().lookupMap(7, "route", 0, 0, null);
        store().lookupMap(0, "courier", 55, 37, null);
        assertTrue(script().startsWith("window.briritraMapResult(6,"));
    }

    @Test
    public void deliveryAndPayment() throws Exception {
        StoreSession store = signUp();
        int address = addAddress(store);
        // A non-numeric pickup point and an address id that does not exist are both refused.
        assertTrue(store.selectDelivery(address, "x", false).contains("Выберите ПВЗ"));
        assertTrue(store.selectDelivery(address + 1000, null, true).contains("Адрес не найден"));
        JSONObject info = new JSONObject(store.selectDelivery(address, "1003", false));
        assertEquals("pickup", info.getJSONObject("delivery").getString("type"));
        // deliveryInfo returns the same delivery state that the last selectDelivery returned.
        assertEquals(info.toString(), new JSONObject(store.deliveryInfo()).toString());
        String token = info.getString("order_token");
        // With false the payment does not open. A token other than the order's asks for a refresh,
        // and neither call starts an activity.
        assertTrue(store.startPayment(token, false).contains("Не удалось открыть Ozon Pay."));
        assertTrue(store.startPayment("abc", true).contains("Обновите"));
        assertNull(started());
        assertEquals("{\"success\":true}", store.startPayment(token, true));
        // Success starts a VIEW intent for a checkout link that carries the order token.
        assertEquals("https://pay.ozon.ru/checkout?order=" + token, started().getDataString());
        // From the bridge thread, as on a device: a link that no app opens must not end the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Called off the main thread with no activity able to open the link, the bridge shows a
        // toast instead of crashing. Idling lets the posted toast run before it is read.
        Thread bridge = new Thread(() -> store.startPayment(token, true));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Не удалось открыть Ozon Pay", ShadowToast.getTextOfLatestToast());
    }
}
