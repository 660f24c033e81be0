/*
 * Robolectric tests of MainActivity: each writes the settings it needs, builds the activity, and
 * then checks the WebView's settings, the floating button, the requested permission, the started
 * service and the URL loaded, read from the WebView's shadow. The site is saved as SITE before
 * every start, so each loaded URL can be compared with it.
 */
package com.beltetec.litefb;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.beltetec.litefb.fragment.LockAppActivty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "http://127.0.0.1:9";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * settings are key/value pairs such as "loadimage", true; an odd count or a non-Boolean value
     * throws.
     */
    private MainActivity start(Intent intent, Object... settings) {
        SharedPreferences.Editor editor = app.getSharedPreferences("appsetting", Context.MODE_PRIVATE).edit();
        editor.putString("site", SITE);
        for (int i = 0; i < settings.length; i += 2) {
            editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
        }
        // Written before the build, because MainActivity reads the preferences only in onCreate.
        editor.commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity main) {
        return (WebView) main.findViewById(R.id.main_webview);
    }

    @Test
    public void launchWithoutLockOpensMainWithTheSite() {
        // With no lock set, FirstActivtiy forwards straight to MainActivity and finishes.
        FirstActivtiy first = Robolectric.buildActivity(FirstActivtiy.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());
        // The forwarded intent has no extras, so building MainActivity from it loads the start
        // site.
        assertEquals(SITE, shadowOf(webView(start(next))).getLastLoadedUrl());
    }

    @Test
    public void defaultSettingsShowTheSiteAndStartTheService() {
        MainActivity main = start(new Intent());
        WebSettings webSettings = webView(main).getSettings();
        assertEquals(SITE, shadowOf(webView(main)).getLastLoadedUrl());
        assertTrue(webSettings.getJavaScriptEnabled());
        assertTrue(webSettings.getLoadsImagesAutomatically());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_floating).getVisibility());
        // location defaults to false, so no permission is asked for.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(NotifiService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedSettingsAreApplied() {
        // notifi false means no service; location true means a permission request and a prompt
        // that grants.
        MainActivity main = start(new Intent(), "loadimage", true, "location", true, "hidefloating", true, "notifi", false);
        assertFalse(webView(main).getSettings().getLoadsImagesAutomatically());
        assertEquals(View.GONE, main.findViewById(R.id.main_floating).getVisibility());
        assertNull(shadowOf(main).getNextStartedService());
        assertArrayEquals(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        final boolean[] allowed = {false};
        // The prompt is invoked by hand on the installed chrome client; the callback records the
        // allow flag MainActivity passes.
        shadowOf(webView(main)).getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE, new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        assertTrue(allowed[0]);
    }

    @Test
    public void floatingButtonHidesScrollingDownAndReloadsTheStartPage() {
        // "mess" makes /messages the first page; the value put with it is not read.
        MainActivity main = start(new Intent().putExtra("mess", "mess"), "hidefloatingscroll", true);
        View floating = main.findViewById(R.id.main_floating);
        // 400 after 0 is a scroll down and hides the button; 100 after 400 is a scroll up and
        // shows it; hide and show run through the main looper, hence idling it.
        webView(main).scrollTo(0, 400);
        ShadowLooper.idleMainLooper();
        assertFalse(floating.isShown());
        webView(main).scrollTo(0, 100);
        ShadowLooper.idleMainLooper();
        assertTrue(floating.isShown());
        assertEquals(SITE + "/messages", shadowOf(webView(main)).getLastLoadedUrl());
        floating.performClick();
        // The button reloads SITE, not the /messages page that was opened first.
        assertEquals(SITE, shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void notificationLinksOpenUnderTheSite() {
        // A link starting with '/' goes under SITE; an absolute link is loaded unchanged.
        assertEquals(SITE + "/story/1", shadowOf(webView(start(new Intent().putExtra("link", "/story/1")))).getLastLoadedUrl());
        assertEquals("http://127.0.0.2/x", shadowOf(webView(start(new Intent().putExtra("link", "http://127.0.0.2/x")))).getLastLoadedUrl());
    }

    @Test
    public void menuOpensSettingAndLock() {
        MainActivity main = start(new Intent());
        // clickMenuItem goes through onOptionsItemSelected, and each pick starts its activity.
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_lock);
        assertEquals(LockAppActivty.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
