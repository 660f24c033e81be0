/*
 * A settings screen whose switch turns an app lock on or off, kept as the boolean "lock" in the
 * private "lock" preferences file. Tapping the row flips the switch: turning it on starts
 * PincodeActivity for a result with request code 101, and turning it off opens a confirmation
 * dialog. Only a RESULT_OK reply writes the flag as true; any other reply sets the switch back
 * off. Accepting the dialog writes the flag as false and calls deleteAppInfo on the
 * DatabaseHandler. Both paths reuse the one preferences editor created in onCreate.
 */
package com.beltetec.litefb.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.beltetec.litefb.DatabaseHandler;
import com.beltetec.litefb.R;

public class LockAppActivty extends AppCompatActivity {
    private RelativeLayout rlSwitch;
    private Switch swLockApp;
    private Intent startPinCodeAc;
    private DatabaseHandler db;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor shareEdit;

    private CountDownTimer countDownTimer;

    private boolean comeback = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockapp);

        swLockApp = (Switch)findViewById(R.id.lockapp_switch);
        rlSwitch = (RelativeLayout)findViewById(R.id.lockapp_rl_switch);
        startPinCodeAc = new Intent(LockAppActivty.this, PincodeActivity.class);

        db = new DatabaseHandler(this);
        sharedPreferences = getSharedPreferences("lock", MODE_PRIVATE);
        shareEdit = sharedPreferences.edit();

        // The switch starts from the stored flag and reads as off when the flag was never written.
        swLockApp.setChecked(sharedPreferences.getBoolean("lock", false));

        rlSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row toggles the switch itself, so the new state picks the path. The switch
                // shows on before any PIN exists, and onActivityResult turns it back off if setup
                // does not succeed.
                swLockApp.setChecked(!swLockApp.isChecked());
                if (swLockApp.isChecked()) {
                    comeback = false;
                    startActivityForResult(startPinCodeAc, 101);
                } else {
                    showClearPasscodeDialog();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies to other request codes are ignored.
        if (requestCode == 101){
            if (resultCode == Activity.RESULT_OK){
                swLockApp.setChecked(true);
                shareEdit.putBoolean("lock", true);
                // commit writes synchronously, so the flag is saved before the method returns. The
                // clear path uses apply, which writes in the background.
                shareEdit.commit();
            }else {
                comeback = true;
                swLockApp.setChecked(false);
            }
        }
    }

    /**
     * Asks before removing the passcode. The switch is already off when this opens, so the button
     * labelled "Cancel" has to turn it back on.
     */
    private void showClearPasscodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear Passcode");
        builder.setMessage("When you switch off. Passcode will be remove?");
        // The dialog cannot be dismissed with back or an outside touch. Otherwise the switch could
        // be left off while the stored flag stays true.
        builder.setCancelable(false);
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                swLockApp.setChecked(true);
            }
        });

        // Clears the stored flag and calls deleteAppInfo.
        builder.setNegativeButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                shareEdit.putBoolean("lock", false);
                shareEdit.apply();
                db.deleteAppInfo();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
