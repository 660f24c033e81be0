/*
 * Shared log tag, login permission names, and two static helpers for checking integers and
 * clearing menu checks.
 */
package com.beltetec.litefb;

import android.view.Menu;

import java.util.Arrays;
import java.util.List;

class Helpers {

    public static final String LogTag = "FBWrapper";
    static final List<String> FB_PERMISSIONS = Arrays.asList("public_profile", "user_friends");

    public static boolean isInteger(String value) {
        // The whole string must be digits with an optional leading minus: "-12" passes, while "9+"
        // and "" fail.
        return value.matches("^-?\\d+$");
    }

    public static void uncheckRadioMenu(Menu menu) {
        // Uncheck all.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isChecked())
                menu.getItem(i).setChecked(false);
    }
}
