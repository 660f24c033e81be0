/*
 * Sets a PIN in two entries: the first code is held in passCode, and the second must match it
 * before it is stored. codeStep drives the keyboard's OK callback, with 1 meaning the first entry
 * and 2 meaning confirmation. A match saves an AppDataEntity of type 1 through addInfoApp and
 * finishes with RESULT_OK for the caller. Pressing back on step 2 restarts at step 1. Pressing
 * back on step 1 finishes with no result set, which Android reports to the caller as
 * RESULT_CANCELED.
 */
package com.beltetec.litefb.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.beltetec.litefb.AppDataEntity;
import com.beltetec.litefb.DatabaseHandler;
import com.beltetec.litefb.KeyboardView;
import com.beltetec.litefb.R;

public class PincodeActivity extends AppCompatActivity {
    private KeyboardView keyboardView;

    /**
     * Takes the value 1 while the first code is entered and 2 while it is confirmed.
     */
    private int codeStep = 1;
    private String passCode;
    private DatabaseHandler db;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        db = new DatabaseHandler(this);
        status = (TextView)findViewById(R.id.set_code_status);
        keyboardView = (KeyboardView)findViewById(R.id.set_code_key_board_view);
        keyboardView.setOnOkClickListener(new KeyboardView.OnOkClickListener() {
            @Override
            public void onOkDetected(String notify, String password) {
                super.onOkDetected(notify, password);
                if (codeStep == 1){
                    // A "fail" notice keeps step 1 and shows the too-short message. Any other
                    // notice accepts the code.
                    if (notify.equals("fail")){
                        status.setText(getResources().getString(R.string.set_pincode_act_too_short));
                    }else {
                        codeStep++;
                        status.setText(getResources().getString(R.string.set_pincode_act_string_confirm_pincode));
                        passCode = password;
                        // Clears the pad so the confirmation entry starts empty instead of showing
                        // the first code.
                        keyboardView.clearCode();
                    }
                }else {
                    // A mismatch stays on step 2, keeps the first code and clears the pad, so the
                    // user can retry the confirmation.
                    if (passCode.equals(password)){
                        setPassCode(password);
                        Intent it = new Intent();
                        setResult(Activity.RESULT_OK, it);
                        finish();
                    }else {
                        status.setText(getResources().getString(R.string.set_pattern_act_draw_again_wrong));
                        keyboardView.clearCode();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Finishing without setResult reports RESULT_CANCELED, so LockAppActivty sets its switch
        // back off.
        if (codeStep == 1){
            finish();
        }else if (codeStep == 2){
            // Drops the first code so the user can enter a new one from scratch.
            codeStep = 1;
            passCode = "";
            keyboardView.clearCode();
            status.setText(getResources().getString(R.string.set_pincode_act_string_pincode));
        }else {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }
    }
    /**
     * Stores the code as the pattern password with type 1.
     */
    private void setPassCode(String password){
        AppDataEntity appDataEntity = new AppDataEntity();
        appDataEntity.setPatternPass(password);
        appDataEntity.setTypePass(1);

        db.addInfoApp(appDataEntity);
    }
}
