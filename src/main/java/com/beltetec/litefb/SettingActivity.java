/*
 * Shows six on/off settings backed by the "appsetting" preferences, which NotifiService also reads
 * for vibrate and site. setupView loads each stored value into its checkbox and then turns every
 * row into a toggle. A toggle flips its box, commits the new value at once, and shows a snackbar
 * whose Accept action stops NotifiService and opens MainActivity. Leaving by the toolbar or by
 * Back keeps the committed values but leaves the service as it was.
 */
package com.beltetec.litefb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SettingActivity extends AppCompatActivity {

    private RelativeLayout rlNotifi, rlVibrate, rlLocationAccess, rlDontLoadImage, rlHideFloating, rlHideFloatingScroll;
    private CheckBox cbNotifi, cbVibrate, cbLocationAccess, cbDontLoadImage, cbHideFloating, cbHideFloatingScroll;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor shareEditor;
    private boolean isNotifi, isVibrate, isLocationAccess, isDontLoadImage, isHideFloating, isHideFloatingScroll;
    private Snackbar snackbar;
    private LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        linearLayout = (LinearLayout) findViewById(R.id.setting_total);
        // The snackbar is built once and reused by every toggle. Accept stops NotifiService
        // because the service reads vibrate only in onCreate, so only a new instance picks up the
        // change.
        snackbar = Snackbar.make(linearLayout, "Save change and Exit", Snackbar.LENGTH_LONG)
                .setAction("Accept", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopService(new Intent(SettingActivity.this, NotifiService.class));
                        Intent it = new Intent(SettingActivity.this, MainActivity.class);
                        startActivity(it);
                        // Closing this screen after starting MainActivity keeps it off the back
                        // stack.
                        finish();
                    }
                });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just above;
        // called earlier, these calls would have no toolbar to act on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle("Setting");
        toolbar.setNavigationIcon(R.mipmap.ic_back_menu);
        // The toolbar's back arrow only closes the screen. Unlike Accept, it does not stop the
        // service, so the service keeps its earlier settings.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This is the same file NotifiService reads, so the "vibrate" key here must match the key
        // it uses.
        sharedPreferences = getSharedPreferences("appsetting", MODE_PRIVATE);
        shareEditor = sharedPreferences.edit();
        rlNotifi = (RelativeLayout) findViewById(R.id.setting_layout_nitifi);
        rlVibrate = (RelativeLayout) findViewById(R.id.setting_layout_vibrate);
        rlLocationAccess = (RelativeLayout) findViewById(R.id.setting_layout_location);
        rlDontLoadImage = (RelativeLayout) findViewById(R.id.setting_layout_dont_load_image);
        rlHideFloating = (RelativeLayout) findViewById(R.id.setting_layout_hide_navigation);
        rlHideFloatingScroll = (RelativeLayout) findViewById(R.id.setting_layout_hide_navigation_scroll);
        cbNotifi = (CheckBox) findViewById(R.id.setting_cb_notifi);
        cbVibrate = (CheckBox) findViewById(R.id.setting_cb_vibrate);
        cbLocationAccess = (CheckBox) findViewById(R.id.setting_cb_location);
        cbDontLoadImage = (CheckBox) findViewById(R.id.setting_cb_dont_load_image);
        cbHideFloating = (CheckBox) findViewById(R.id.setting_cb_hide_navigation);
        cbHideFloatingScroll = (CheckBox) findViewById(R.id.setting_cb_hide_navigation_scroll);
        setupView();
    }

    private void setupView() {
        // Defaults: notifications and vibrate are on, and the other four are off. The vibrate
        // default of true matches NotifiService's.
        isNotifi = sharedPreferences.getBoolean("notifi", true);
        isVibrate = sharedPreferences.getBoolean("vibrate", true);
        isLocationAccess = sharedPreferences.getBoolean("location", false);
        // The key "loadimage" stores the don't-load-images box, so true means that box is checked.
        isDontLoadImage = sharedPreferences.getBoolean("loadimage", false);
        isHideFloating = sharedPreferences.getBoolean("hidefloating", false);
        isHideFloatingScroll = sharedPreferences.getBoolean("hidefloatingscroll", false);

        // Only the rows get click listeners, so these setChecked calls save nothing.
        cbNotifi.setChecked(isNotifi);
        cbVibrate.setChecked(isVibrate);
        cbLocationAccess.setChecked(isLocationAccess);
        cbDontLoadImage.setChecked(isDontLoadImage);
        cbHideFloating.setChecked(isHideFloating);
        cbHideFloatingScroll.setChecked(isHideFloatingScroll);

        rlNotifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is flipped first and then read back, so the new state is saved: an
                // unchecked box becomes checked and true is stored.
                cbNotifi.setChecked(!cbNotifi.isChecked());
                shareEditor.putBoolean("notifi", cbNotifi.isChecked());
                // commit() writes synchronously, so the value is stored even if the snackbar's
                // Accept is never tapped.
                shareEditor.commit();
                // The isShown check avoids calling show again while the snackbar is already on
                // screen from an earlier toggle.
                if (!snackbar.isShown()) {
                    snackbar.show();
                }
            }
        });

        rlVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbVibrate.setChecked(!cbVibrate.isChecked());
                // NotifiService reads this value only when it is created, which is why the
                // snackbar offers to stop it.
                shareEditor.putBoolean("vibrate", cbVibrate.isChecked());
                shareEditor.commit();
                if (!snackbar.isShown()) {
                    snackbar.show();
                }
            }
        });

        rlLocationAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbLocationAccess.setChecked(!cbLocationAccess.isChecked());
                shareEditor.putBoolean("location", cbLocationAccess.isChecked());
                shareEditor.commit();
                if (!snackbar.isShown()) {
                    snackbar.show();
                }
            }
        });

        rlDontLoadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbDontLoadImage.setChecked(!cbDontLoadImage.isChecked());
                // The key stays "loadimage" even though the box means don't load. Renaming the key
                // would lose values already saved under it.
                shareEditor.putBoolean("loadimage", cbDontLoadImage.isChecked());
                shareEditor.commit();
                if (!snackbar.isShown()) {
                    snackbar.show();
                }
            }
        });

        rlHideFloating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbHideFloating.setChecked(!cbHideFloating.isChecked());
                // hidefloating and hidefloatingscroll are separate keys, so toggling one leaves
                // the other unchanged.
                shareEditor.putBoolean("hidefloating", cbHideFloating.isChecked());
                shareEditor.commit();
                if (!snackbar.isShown()) {
                    snackbar.show();
                }
            }
        });

        rlHideFloatingScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbHideFloatingScroll.setChecked(!cbHideFloatingScroll.isChecked());
                shareEditor.putBoolean("hidefloatingscroll", cbHideFloatingScroll.isChecked());
                shareEditor.commit();
                if (!snackbar.isShown()) {
                    snackbar.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // finish() runs first and super.onBackPressed() would also close the screen. Either way
        // Back closes the screen and, unlike Accept, leaves NotifiService running.
        finish();
        super.onBackPressed();
    }
}
