package ru.briritra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import org.junit.Test;

/**
 * Starts the app as its host does, against the stand-in, and prints what it served and sent to
 * the page. Not part of the test run: mvn test -Dtest=Start [-Dlink=https://shop.example/p/1]
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        String link = System.getProperty("link");
        if (link == null) launch(); else launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        for (String url : new String[] {"https://appassets.androidplatform.net/assets/index.html",
                "https://appassets.androidplatform.net/catalog?limit=12&page=1"}) {
            WebResourceResponse response = fetch(url);
            String body = text(response);
            System.out.println("served " + url + ": " + response.getStatusCode() + " " + response.getMimeType()
                + "\n" + body.substring(0, Math.min(400, body.length())));
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://appassets.androidplatform.net/assets/index.html");
        ((MainActivity.SplashBridge) shadowOf(web).getJavascriptInterface("BriritraSplash")).finish();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("sent to the page: " + script());
    }
}
