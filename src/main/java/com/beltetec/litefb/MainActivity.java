/*
 * Reads the saved settings once, in onCreate, and applies them to the WebView (JavaScript, images,
 * geolocation) and to the floating button, then picks the first page from the launching intent.
 * The floating button always reloads the start site, and the menu opens the settings or the lock
 * screen. A setting changed later takes effect only when the activity is created again, as
 * SettingActivityTest does after the snackbar action.
 */
package com.beltetec.litefb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltetec.litefb.fragment.LockAppActivty;

/**
 * The site in a WebView, with the settings SettingActivity saves applied. It starts NotifiService
 * and opens the pages that its notifications point at.
 */
public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private FloatingActionButton floatingButton;
    private SharedPreferences sharedPreferences;
    private String site;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = (WebView) findViewById(R.id.main_webview);
        floatingButton = (FloatingActionButton) findViewById(R.id.main_floating);
        // Same file, keys and defaults as SettingActivity and NotifiService.
        sharedPreferences = getSharedPreferences("appsetting", MODE_PRIVATE);
        site = sharedPreferences.getString("site", "https://m.facebook.com");
        // Final because the chrome client below reads it; the one value both enables geolocation
        // and answers every site's prompt.
        final boolean isLocationAccess = sharedPreferences.getBoolean("location", false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // "loadimage" stores the don't-load-image box.
        webSettings.setLoadsImagesAutomatically(!sharedPreferences.getBoolean("loadimage", false));
        webSettings.setGeolocationEnabled(isLocationAccess);
        // A plain client keeps the site's links inside the app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Answers from the saved setting without asking the user; retain false means the
                // answer is not remembered, so every prompt comes back here.
                callback.invoke(origin, isLocationAccess, false);
            }
        });
        if (isLocationAccess) {
            // The runtime permission is asked only when location is on; with it off, the prompt
            // above denies anyway.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        // Hiding wins over hide-on-scroll: with both set, the button is gone and no scroll
        // listener is installed.
        if (sharedPreferences.getBoolean("hidefloating", false)) {
            floatingButton.setVisibility(View.GONE);
        } else if (sharedPreferences.getBoolean("hidefloatingscroll", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // View.setOnScrollChangeListener exists only from API 23, hence the SDK check; on
            // older devices the button stays shown.
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Out of the way while reading down, back when scrolling up.
                    if (scrollY > oldScrollY) {
                        floatingButton.hide();
                    } else if (scrollY < oldScrollY) {
                        floatingButton.show();
                    }
                }
            });
        }
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always the saved start site, not the first page loaded, so after a notification
                // opened /messages this returns to the site.
                webView.loadUrl(site);
            }
        });

        // Defaults to true, so the service starts unless the box was cleared.
        if (sharedPreferences.getBoolean("notifi", true)) {
            startService(new Intent(this, NotifiService.class));
        }

        // NotifiService's notifications open the messages ("mess") or the item's own "link".
        String link = getIntent().getStringExtra("link");
        // "mess" wins over "link" when both are present; only its presence counts, not its value.
        if (getIntent().hasExtra("mess")) {
            webView.loadUrl(site + "/messages");
        } else if (link != null) {
            webView.loadUrl(link.startsWith("/") ? site + link : link);
        } else {
            webView.loadUrl(site);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_setting) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menu_lock) {
            startActivity(new Intent(this, LockAppActivty.class));
            return true;
        }
        // Any other item, such as the toolbar's, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
