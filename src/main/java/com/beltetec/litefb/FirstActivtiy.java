/*
 * Guards entry to MainActivity with a keypad lock. When the "lock" preference is false, it
 * forwards straight to MainActivity and closes itself. Otherwise it shows the keypad and compares
 * each entered code with the pattern in the first row that DatabaseHandler returns, opening
 * MainActivity on a match.
 */
package com.beltetec.litefb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.List;

public class FirstActivtiy extends AppCompatActivity {

    private KeyboardView keyboardView;
    private TextView status;
    private boolean lock;
    private DatabaseHandler db;
    private SharedPreferences sharedPreferences;
    private AppDataEntity appDataEntity;
    private List<AppDataEntity> listLock;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHandler(this);
        sharedPreferences = getSharedPreferences("lock", MODE_PRIVATE);
        // The default is false, so a first run with no saved preference skips the lock.
        lock = sharedPreferences.getBoolean("lock", false);


        if (!lock) {
            Intent it = new Intent(FirstActivtiy.this, MainActivity.class);
            startActivity(it);
            // finish() takes this screen off the back stack, so Back from MainActivity does not
            // return to the lock.
            finish();
        } else {
            // The layout and views are bound only on the locked path, and setupKeyboard needs
            // them, so it must run after these lookups.
            setContentView(R.layout.activity_first);
            keyboardView = (KeyboardView) findViewById(R.id.first_act_keyboard_view);
            status = (TextView) findViewById(R.id.first_act_status);
            setupKeyboard();
        }
    }

    private void setupKeyboard() {

        // Only the first row is used. With an empty table appDataEntity stays null, every entered
        // code is ignored, and the user stays on this screen.
        listLock = db.getAppInfo();
        if (listLock.size() > 0) {
            appDataEntity = listLock.get(0);
        }
        keyboardView.setOnOkClickListener(new KeyboardView.OnOkClickListener() {
            @Override
            public void onOkDetected(String notify, String password) {
                super.onOkDetected(notify, password);
                if (appDataEntity != null) {
                    // Exact string match. On a mismatch the pad is cleared and the user stays here to
                    // try again.
                    if (appDataEntity.getPatternPass().equals(password)) {
                        Intent it = new Intent(FirstActivtiy.this, MainActivity.class);
                        startActivity(it);
                        finish();
                    } else {
                        status.setText(getResources().getString(R.string.set_pattern_act_draw_again_wrong));
                        keyboardView.clearCode();
                    }
                }
            }
        });
    }
}
