/*
 * Robolectric tests of SettingActivity: each row is clicked in turn and must flip its CheckBox and
 * save the new value under its key at once. The snackbar action then stops NotifiService, starts
 * MainActivity and finishes, and the restarted MainActivity must apply what was saved. The back
 * arrow must close the screen.
 */
package com.beltetec.litefb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("appsetting", Context.MODE_PRIVATE);

    @Test
    public void eachRowFlipsAndSavesItsSettingAndAcceptRestarts() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each pair is a clickable row layout and its CheckBox; keys and defaults below follow the
        // same order.
        int[][] rows = {
                {R.id.setting_layout_nitifi, R.id.setting_cb_notifi},
                {R.id.setting_layout_vibrate, R.id.setting_cb_vibrate},
                {R.id.setting_layout_location, R.id.setting_cb_location},
                {R.id.setting_layout_dont_load_image, R.id.setting_cb_dont_load_image},
                {R.id.setting_layout_hide_navigation, R.id.setting_cb_hide_navigation},
                {R.id.setting_layout_hide_navigation_scroll, R.id.setting_cb_hide_navigation_scroll}};
        String[] keys = {"notifi", "vibrate", "location", "loadimage", "hidefloating", "hidefloatingscroll"};
        // The defaults that MainActivity and NotifiService read for the same keys.
        boolean[] defaults = {true, true, false, false, false, false};
        for (int i = 0; i < keys.length; i++) {
            CheckBox box = (CheckBox) setting.findViewById(rows[i][1]);
            assertEquals(keys[i], defaults[i], box.isChecked());
            setting.findViewById(rows[i][0]).performClick();
            assertEquals(keys[i], !defaults[i], box.isChecked());
            // Read with the default as fallback, so this passes only if the flipped value was
            // really written.
            assertEquals(keys[i], !defaults[i], settings.getBoolean(keys[i], defaults[i]));
        }
        // The snackbar is shown through the main looper, so it is run before the action view is
        // looked up.
        ShadowLooper.idleMainLooper();
        setting.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(NotifiService.class.getName(), shadowOf(setting).getNextStoppedService().getComponent().getClassName());
        Intent main = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(setting.isFinishing());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // loadimage was turned on above, so the restarted page loads no images.
        assertFalse(((WebView) mainActivity.findViewById(R.id.main_webview)).getSettings().getLoadsImagesAutomatically());
    }

    @Test
    public void backArrowClosesTheScreen() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) setting.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes the navigation arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(setting.isFinishing());
    }
}
