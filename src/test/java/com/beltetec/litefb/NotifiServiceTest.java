/*
 * Robolectric tests that run NotifiService against a real HTTP server, StandInSite, on a free
 * local port. Before each test the server's address is saved as "site"; a user then signs in with
 * Jsoup, the session cookie is copied into the CookieManager, and /send and /notify calls create
 * what the service should report. The service works in the background, so results are awaited by
 * sleeping and by polling the shadow of NotifiService.manager; stop must destroy the service and
 * stop the server, or polling would carry over into the next test.
 */
package com.beltetec.litefb;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.CookieManager;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;

import site.StandInSite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service polls the stand-in site (stubs/) on 127.0.0.1, once a second. */
@RunWith(RobolectricTestRunner.class)
public class NotifiServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInSite site;
    private ServiceController<NotifiService> service;

    @Before
    public void startSite() throws IOException {
        // Port 0 lets the system choose a free port; address() reports the port chosen.
        site = StandInSite.start(0);
        app.getSharedPreferences("appsetting", Context.MODE_PRIVATE).edit().putString("site", site.address()).commit();
    }

    @After
    public void stop() {
        // Null when a test has already destroyed the service, as destroyedServiceStopsPolling
        // does.
        if (service != null) {
            service.destroy();
        }
        site.stop();
    }

    private void signIn() throws IOException {
        // As the WebView would: the site's session cookie lands in the CookieManager.
        String session = Jsoup.connect(site.address() + "/login?user=ann").execute().cookie("session");
        CookieManager.getInstance().setCookie(site.address(), "session=" + session);
    }

    private void call(String path) throws IOException {
        Jsoup.connect(site.address() + path).get();
    }

    private void startService() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(NotifiService.class).create().startCommand(0, 1);
    }

    /** Waits up to 5 s for the service to post a notification. */
    private static Notification posted() throws InterruptedException {
        // 50 tries of 100 ms; only the first notification is returned, so tests cancel all before
        // waiting for the next.
        for (int i = 0; i < 50; i++) {
            if (!shadowOf(NotifiService.manager).getAllNotifications().isEmpty()) {
                return shadowOf(NotifiService.manager).getAllNotifications().get(0);
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void unreadMessageIsPostedAndWakesTheScreen() throws Exception {
        // The screen starts off, so a message must wake it.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        signIn();
        call("/send?user=ann");
        startService();
        Notification notification = posted();
        assertEquals("You have 1 new message!", shadowOf(notification).getContentText());
        // vibrate defaults to on, which gives a pattern of three 1000 ms steps.
        assertArrayEquals(new long[]{1000, 1000, 1000}, notification.vibrate);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.hasExtra("mess"));
        // The CPU lock is taken last: wait for it, so that it is not taken during the next test.
        PowerManager.WakeLock lock = null;
        for (int i = 0; i < 50 && (lock == null || !"MyCpuLock".equals(shadowOf(lock).getTag())); i++) {
            Thread.sleep(100);
            lock = ShadowPowerManager.getLatestWakeLock();
        }
        assertTrue(lock != null && lock.isHeld());
    }

    @Test
    public void newNotificationIsPostedOnceWithItsLinkAndAMessageAfterItWithItsOwn() throws Exception {
        // With vibrate off, the notification carries no pattern.
        app.getSharedPreferences("appsetting", Context.MODE_PRIVATE).edit().putBoolean("vibrate", false).commit();
        signIn();
        // href is relative, so a tap opens it under the site in MainActivity.
        call("/notify?user=ann&text=Bob+liked+your+photo&href=/story/7");
        startService();
        Notification notification = posted();
        assertEquals("Bob liked your photo", shadowOf(notification).getContentText());
        assertEquals("/story/7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("link"));
        assertNull(notification.vibrate);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        NotifiService.manager.cancelAll();
        // 2.5 s spans more than two polls; nothing reappears, so an already reported notification
        // id is not posted again.
        Thread.sleep(2500);
        assertTrue(shadowOf(NotifiService.manager).getAllNotifications().isEmpty());
        // A message after it gets the message text and tap, not the notification's.
        call("/send?user=ann");
        notification = posted();
        assertEquals("You have 1 new message!", shadowOf(notification).getContentText());
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("mess"));
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("link"));
    }

    @Test
    public void severalUnreadMessagesArePostedOnce() throws Exception {
        signIn();
        call("/send?user=ann");
        // Two sends give a count of 2 and the plural text in a single notification; the wait after
        // cancelling shows it is not repeated.
        call("/send?user=ann");
        startService();
        assertEquals("You have 2 new messages!", shadowOf(posted()).getContentText());
        NotifiService.manager.cancelAll();
        Thread.sleep(2500);
        assertTrue(shadowOf(NotifiService.manager).getAllNotifications().isEmpty());
    }

    @Test
    public void messagesArriveOnceSignedInAfterTheServiceStarted() throws Exception {
        startService();
        // Until signIn, the pages answer with the sign-in form, and the service must keep polling
        // through that.
        Thread.sleep(2000);
        signIn();
        call("/send?user=ann");
        assertEquals("You have 1 new message!", shadowOf(posted()).getContentText());
    }

    @Test
    public void destroyedServiceStopsPolling() throws Exception {
        signIn();
        startService();
        Thread.sleep(1500);
        service.destroy();
        service = null;
        // The 500 ms pause lets a request already under way finish before the count is taken;
        // after that no request may arrive for 2.5 s.
        Thread.sleep(500);
        int requests = site.requests.get();
        assertTrue(requests > 0);
        Thread.sleep(2500);
        assertEquals(requests, site.requests.get());
    }
}
