/*
 * Robolectric tests of MainActivity started through PageHost. They cover the stored UUID, page
 * loading and link handling, the QR cache clean-up at start, and the setconfig, getconfig and
 * facereg bridge calls. They also cover the back key, GPS state and location updates. Preferences
 * are read straight from the application's "config" and "qrcode" files, so a test can seed or
 * inspect them around a start. base64 turns a bitmap into the JPEG base64 text the page passes to
 * facereg; other tests reuse it.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import host.PageHost;

/** Start-up, the bridge's own answers, the back key, GPS and location. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * Each call builds and starts a new host, so a second call acts as a restart over the same
     * stored preferences.
     */
    private static PageHost start() {
        PageHost host = new PageHost();
        host.start();
        return host;
    }

    @Test
    public void startSavesUuidOnceLoadsPageAndRegistersBridge() {
        PageHost host = start();
        String uuid = prefs("config").getString("UUID", "");
        // The first start stores a 12-character UUID under "UUID".
        assertEquals(12, uuid.length());
        assertTrue(host.out.contains("page loads http://webapp.example/"));
        // Two back presses close MainActivity; the following start must keep the UUID already
        // stored.
        host.run("back");
        host.run("back");
        start();
        assertEquals(uuid, prefs("config").getString("UUID", ""));
    }

    @Test
    public void bridgePageStaysOnItsOwnSite() {
        PageHost host = start();
        WebView page = host.top().findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A link inside the page's own site returns false, so the WebView loads it. Any other link
        // returns true and is handed to an intent carrying that link.
        assertFalse(client.shouldOverrideUrlLoading(page, "http://webapp.example/specimens"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://news.example/"));
        assertEquals("http://news.example/", shadowOf(host.top()).getNextStartedActivity().getDataString());
    }

    @Test
    public void qrCacheIsClearedOnlyPastFifty() {
        SharedPreferences.Editor cache = prefs("qrcode").edit();
        // Fifty cached codes survive a start, but a 51st makes the next start empty the whole
        // file, so only more than 50 clears it.
        for (int i = 0; i < 50; i++) {
            cache.putString("A|" + i, "{}");
        }
        cache.commit();
        start();
        assertEquals(50, prefs("qrcode").getAll().size());
        prefs("qrcode").edit().putString("B|1", "{}").commit();
        start();
        assertTrue(prefs("qrcode").getAll().isEmpty());
    }

    @Test
    public void setconfigStoresAndGetconfigAnswers() {
        PageHost host = start();
        host.run(Scenes.call("setconfig", "key", "user", "value", "li"));
        assertEquals("li", prefs("config").getString("user", ""));
        host.run(Scenes.call("getconfig", "key", "user"));
        // "Version" answers with the package's version name rather than a stored value.
        host.run(Scenes.call("getconfig", "key", "Version"));
        assertEquals("{\"func\":\"getconfig\",\"result\":\"li\"}", host.messages.get(0));
        assertEquals("{\"func\":\"getconfig\",\"result\":\"1.0.4\"}", host.messages.get(1));
    }

    @Test
    public void backKeyAsksOnceThenCloses() {
        PageHost host = start();
        // The first back press only shows a toast and keeps the activity; the second finishes it
        // with RESULT_CANCELED.
        host.run("back");
        assertTrue(host.out.contains("toast: 再按一次退出APP"));
        assertFalse(host.top().isFinishing());
        host.run("back");
        assertTrue(host.out.contains("screen closed: MainActivity with RESULT_CANCELED"));
    }

    @Test
    public void gpsOffShowsReminderAndOnShowsToast() {
        PageHost host = start();
        // The PageHost gps commands switch the location service off and on; each change produces
        // its own dialog or toast.
        host.run("gps off");
        assertTrue(host.out.contains("dialog: 提醒 / 系统检测到未开启GPS定位服务,请开启"));
        host.run("gps on");
        assertTrue(host.out.contains("toast: GPS定位服务已开启"));
    }

    @Test
    public void faceregExtractsFaceFromPhotoOnly() {
        PageHost host = start();
        // A face photo yields OK and a blank one Err, and the replies arrive in call order.
        host.run(Scenes.call("facereg", "image", base64(Scenes.face(60))));
        host.run(Scenes.call("facereg", "image", base64(Scenes.blank(Color.WHITE))));
        assertEquals("{\"func\":\"facereg\",\"result\":\"OK\"}", host.messages.get(0));
        assertEquals("{\"func\":\"facereg\",\"result\":\"Err\"}", host.messages.get(1));
    }

    @Test
    public void locationIsSentUntilStopped() {
        PageHost host = start();
        host.run(Scenes.call("startlocation"));
        // The command takes latitude, longitude, accuracy. The reply puts longitude first: 39.9
        // 116.4 12.5 becomes longitude 116.4, latitude 39.9, accuracy 12.5.
        host.run("location 39.9 116.4 12.5");
        assertEquals("{\"func\":\"startlocation\",\"result\":\"OK\",\"longitude\":116.4,\"latitude\":39.9,\"accuracy\":12.5}",
                host.messages.get(0));
        host.run(Scenes.call("stoplocation"));
        // After stoplocation and a 3-second wait, a new fix sends nothing, so the count stays at
        // one.
        host.run("wait 3");
        host.run("location 40 117 5");
        assertEquals(1, host.messages.size());
    }

    static String base64(Bitmap picture) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 90. NO_WRAP keeps the base64 on one line so it sits inside a JSON
        // string.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }
}
