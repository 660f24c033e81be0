/*
 * Robolectric tests of the PIN lock: launching with a stored PIN, turning the lock on through
 * PincodeActivity, and turning it off through a confirmation dialog. The tests check two pieces of
 * state together: the "lock" flag in the "lock" preferences and the row in DatabaseHandler, and
 * lockWith writes both directly to set up a locked app. Screens are driven through the real
 * KeyboardView by key tags, and a result is handed from PincodeActivity back to LockAppActivty by
 * hand with receiveResult, because the two activities are built separately.
 */
package com.beltetec.litefb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.beltetec.litefb.fragment.LockAppActivty;
import com.beltetec.litefb.fragment.PincodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same file and key the lock screens read; the empty-database and unset-flag checks rely
     * on Robolectric giving every test a fresh application state.
     */
    private final SharedPreferences lockPreference = app.getSharedPreferences("lock", Context.MODE_PRIVATE);

    /** Presses the pad's keys: a digit, '<' for DEL; OK last. */
    private static void enter(Activity activity, int pad, String keys) {
        View keyboard = activity.findViewById(pad);
        for (char key : keys.toCharArray()) {
            // '<' maps to the DEL tag; any other char must be a digit, or findViewWithTag returns
            // null and performClick throws.
            keyboard.findViewWithTag(key == '<' ? "DEL" : String.valueOf(key)).performClick();
        }
        // OK is always pressed last, so one call is one complete attempt.
        keyboard.findViewWithTag("OK").performClick();
    }

    private static String status(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void lockWith(String pin) {
        AppDataEntity entity = new AppDataEntity();
        entity.setPatternPass(pin);
        // 1 is the PIN type, the same value the switch-on test expects to find stored.
        entity.setTypePass(1);
        new DatabaseHandler(app).addInfoApp(entity);
        lockPreference.edit().putBoolean("lock", true).commit();
    }

    @Test
    public void launchWithLockAsksForTheStoredPin() {
        lockWith("1234");
        FirstActivtiy first = Robolectric.buildActivity(FirstActivtiy.class).setup().get();
        // Nothing is started until the right PIN is typed, so the lock screen holds back the
        // launch.
        assertNull(shadowOf(first).getNextStartedActivity());
        enter(first, R.id.first_act_keyboard_view, "9999");
        assertEquals(app.getString(R.string.set_pattern_act_draw_again_wrong), status(first, R.id.first_act_status));
        // A wrong PIN of valid length shows the wrong-code text and leaves the screen open for
        // another try.
        assertFalse(first.isFinishing());
        enter(first, R.id.first_act_keyboard_view, "1234");
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void switchOnStoresThePinTypedTwiceAndLocks() {
        LockAppActivty lockApp = Robolectric.buildActivity(LockAppActivty.class).setup().get();
        // The row is clicked, not the Switch; with no PIN stored it asks PincodeActivity for a
        // result with request code 101 instead of turning the lock on at once.
        lockApp.findViewById(R.id.lockapp_rl_switch).performClick();
        ShadowActivity.IntentForResult pinRequest = shadowOf(lockApp).getNextStartedActivityForResult();
        assertEquals(101, pinRequest.requestCode);
        PincodeActivity pin = Robolectric.buildActivity(PincodeActivity.class, pinRequest.intent).setup().get();
        enter(pin, R.id.set_code_key_board_view, "2580");
        // After a mismatch the first code is kept, so 2581 is only a failed confirmation and the
        // next 2580 completes it.
        enter(pin, R.id.set_code_key_board_view, "2581");
        enter(pin, R.id.set_code_key_board_view, "2580");
        assertTrue(pin.isFinishing());
        // RESULT_OK goes back to LockAppActivty, which then checks the switch, sets the flag and
        // stores the PIN as type 1.
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(lockApp).receiveResult(pinRequest.intent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        assertTrue(((Switch) lockApp.findViewById(R.id.lockapp_switch)).isChecked());
        assertTrue(lockPreference.getBoolean("lock", false));
        AppDataEntity stored = new DatabaseHandler(app).getAppInfo().get(0);
        assertEquals("2580", stored.getPatternPass());
        assertEquals(1, stored.getTypePass());
    }

    @Test
    public void pinScreenRejectsShortAndMismatchedCodesAndBacksOut() {
        LockAppActivty lockApp = Robolectric.buildActivity(LockAppActivty.class).setup().get();
        lockApp.findViewById(R.id.lockapp_rl_switch).performClick();
        Intent pinIntent = shadowOf(lockApp).getNextStartedActivityForResult().intent;
        PincodeActivity pin = Robolectric.buildActivity(PincodeActivity.class, pinIntent).setup().get();
        enter(pin, R.id.set_code_key_board_view, "123");
        assertEquals(app.getString(R.string.set_pincode_act_too_short), status(pin, R.id.set_code_status));
        // The too-short 123 is left in the pad, so this single 4 completes 1234, which is taken as
        // the first code; 1235 then fails to confirm it.
        enter(pin, R.id.set_code_key_board_view, "4");
        assertEquals(app.getString(R.string.set_pincode_act_string_confirm_pincode), status(pin, R.id.set_code_status));
        enter(pin, R.id.set_code_key_board_view, "1235");
        assertEquals(app.getString(R.string.set_pattern_act_draw_again_wrong), status(pin, R.id.set_code_status));
        // Back steps from confirming to the first prompt; only a second back leaves, with
        // RESULT_CANCELED.
        pin.onBackPressed();
        assertEquals(app.getString(R.string.set_pincode_act_string_pincode), status(pin, R.id.set_code_status));
        assertFalse(pin.isFinishing());
        pin.onBackPressed();
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
        // A cancelled request leaves the switch off and writes neither the flag nor a row.
        shadowOf(lockApp).receiveResult(pinIntent, Activity.RESULT_CANCELED, null);
        assertFalse(((Switch) lockApp.findViewById(R.id.lockapp_switch)).isChecked());
        assertFalse(lockPreference.getBoolean("lock", false));
        assertTrue(new DatabaseHandler(app).getAppInfo().isEmpty());
    }

    @Test
    public void switchOffClearsThePinOnAcceptAndKeepsItOnCancel() {
        lockWith("1234");
        LockAppActivty lockApp = Robolectric.buildActivity(LockAppActivty.class).setup().get();
        Switch lockSwitch = (Switch) lockApp.findViewById(R.id.lockapp_switch);
        assertTrue(lockSwitch.isChecked());
        // With a PIN stored, the row opens a dialog instead of PincodeActivity.
        lockApp.findViewById(R.id.lockapp_rl_switch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks are delivered through the main looper, so it is run before
        // anything is checked.
        ShadowLooper.idleMainLooper();
        // The positive button keeps the lock: switch, flag and row are all unchanged.
        assertTrue(lockSwitch.isChecked());
        assertTrue(lockPreference.getBoolean("lock", false));
        assertEquals(1, new DatabaseHandler(app).getAppInfo().size());

        lockApp.findViewById(R.id.lockapp_rl_switch).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the one labelled Accept, and it is the one that removes the lock.
        assertEquals("Accept", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(lockSwitch.isChecked());
        assertFalse(lockPreference.getBoolean("lock", false));
        assertTrue(new DatabaseHandler(app).getAppInfo().isEmpty());
    }
}
