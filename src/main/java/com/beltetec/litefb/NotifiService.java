/*
 * Runs two repeating timers, each scheduled from its own short-lived thread, that fetch the site's
 * messages page and notifications page with the WebView's cookies. The messages task reads the
 * unread badge and posts the shared message notification when the count goes up. The notifications
 * task takes the first qualifying link and compares its notif_id with the one stored in
 * "DATANOTIFI"; when they differ, it stores the new id and posts a notification carrying that
 * link. Both tasks share the settings read in onCreate, the static builder and manager, and
 * wakeScreen, and onDestroy cancels both timers.
 */
package com.beltetec.litefb;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Service that polls the mobile site with the WebView's cookies every timeLoop ms. It posts
 * notifications for unread messages and for new notifications.
 */
public class NotifiService extends Service {

    private Timer timerNotifi;
    private Timer timerMess;
    private TimerTask timerTaskNotifi;
    private TimerTask timerTaskMess;
    /**
     * This is the period in ms for both timers. A Timer runs its tasks on one thread with fixed
     * delay, so a fetch slower than this postpones the next tick instead of overlapping it.
     */
    private int timeLoop = 1000;
    /**
     * builder and manager are static and shared. builder is the message notification's; a site
     * notification is built on its own.
     */
    private static NotificationCompat.Builder builder;
    public static NotificationManager manager;
    private String userAgent = "Mozilla/5.0 (BB10; Touch) AppleWebKit/537.1+ (KHTML, like Gecko) Version/10.0.0.1337 Mobile Safari/537.1+";
    private SharedPreferences sharedPreferences, sharedPreferencesSettingApp;
    private SharedPreferences.Editor editor;
    /**
     * Holds the last notif_id read back from preferences; only the notifications task writes or
     * reads it.
     */
    private String data;
    private Boolean isVibrate;
    /** The site's address, from the setting "site"; every page and cookie is looked up under it. */
    private String site;
    /** The unread count seen at the last poll; a message alert is posted only when it rises. */
    private int lastUnread;
    private Thread threadNotifi, threadMess;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("DATANOTIFI", MODE_PRIVATE);
        sharedPreferencesSettingApp = getSharedPreferences("appsetting", MODE_PRIVATE);
        // One editor is shared by every notifications tick, and it writes the last seen notif_id
        // under the key "id".
        editor = sharedPreferences.edit();
        // Vibrate and site are read only here, so a changed setting takes effect only in a new
        // service instance.
        isVibrate = sharedPreferencesSettingApp.getBoolean("vibrate", true);
        site = sharedPreferencesSettingApp.getString("site", "https://m.facebook.com");
        // This must run before the timers start, because the messages task uses the static builder
        // and manager set here.
        buildMessageNotification();
        timerNotifi = new Timer();
        // Each Timer has its own thread, so a slow messages fetch does not hold up the
        // notifications poll, and the reverse.
        timerMess = new Timer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        threadMess = new Thread(new Runnable() {
            @Override
            public void run() {
                timerTaskMess = new TimerTask() {
                    @Override
                    public void run() {
                        Document document = null;
                        try {
                            // The whole cookie string that CookieManager holds for the site is
                            // sent as one cookie named by the site URL.
                            document = Jsoup.connect(site + "/messages")
                                    .userAgent(userAgent)
                                    .timeout(60 * 1000)
                                    .cookie(site, CookieManager.getInstance().getCookie(site))
                                    .get();
                            // Walks down to the badge span in the messages jewel and takes its
                            // inner HTML. An empty string means there is no badge and resets
                            // lastUnread to 0.
                            String status = document.select("div#viewport").select("div#page").select("div._129-").select("#messages_jewel").select("span._59tg").html();
                            if (!status.isEmpty()) {
                                // Posted once when the count rises, not again while it stays;
                                // each post replaces id 0.
                                int value = Integer.parseInt(status);
                                // Example: with lastUnread at 2 and a badge of "3", it posts "You
                                // have 3 new messages!". A later "3" posts nothing, and a drop to
                                // "1" only lowers lastUnread.
                                if (value > lastUnread) {
                                    builder.setContentText(value == 1 ? "You have 1 new message!" : "You have " + value + " new messages!");
                                    manager.notify(0, builder.build());
                                    wakeScreen();
                                }
                                lastUnread = value;
                            } else {
                                lastUnread = 0;
                            }
                        } catch (IOException | IllegalArgumentException e) {
                            // No cookie before sign-in, or a badge that is no number ("9+"): skip
                            // this tick, as an uncaught one would end the Timer's thread.
                            e.printStackTrace();
                        }

                    }
                };
                // Starts after 1 ms, then repeats every timeLoop ms.
                timerMess.schedule(timerTaskMess, 1, timeLoop);
            }
        });
        threadMess.start();
        threadNotifi = new Thread(new Runnable() {
            @Override
            public void run() {
                timerTaskNotifi = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // getElement returns null when the fetch fails or no link matches, and
                            // the tick then does nothing.
                            Element localElement = getElement(site + "/notifications.php");
                            if (localElement != null) {
                                // The link's data-store attribute must hold JSON with notif_id. A
                                // missing attribute gives an empty string, and that or a missing
                                // key throws JSONException, which skips the tick.
                                JSONObject jsonObject = new JSONObject(localElement.attributes().get("data-store"));
                                String id = jsonObject.get("notif_id").toString();
                                data = sharedPreferences.getString("id", "");
                                // The stored id defaults to "", so an id never seen before, such
                                // as the first one after install, notifies. For example, stored
                                // "A" and fetched "B" posts once, and the next "B" posts nothing.
                                if (!data.equals(id)) {
                                    wakeScreen();
                                    editor.putString("id", id);
                                    // commit() writes synchronously, so the new id is stored
                                    // before the post, and the next tick compares against it.
                                    editor.commit();
                                    postSiteNotification(localElement.text(), localElement.attributes().get("href"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                timerNotifi.schedule(timerTaskNotifi, 1, timeLoop);
            }
        });
        threadNotifi.start();
        return START_STICKY;
    }

    /**
     * Returns the badge HTML the same way the messages task reads it. It returns "failure" when
     * Jsoup rejects the cookie with IllegalArgumentException, and "0" after any other exception.
     */
    private String getNumber(String url) {
        try {
            Document doc = Jsoup.connect(url)
                    .userAgent(userAgent)
                    .timeout(60 * 1000)
                    .cookie(site, CookieManager.getInstance().getCookie(site))
                    .get();
            return doc.select("div#viewport").select("div#page").select("div._129-").select("#messages_jewel").select("span._59tg").html();
        } catch (IllegalArgumentException e) {
            Log.i("CheckMessagesTask", "Cookie sync problem occurred");
            return "failure";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "0";
    }

    /**
     * Fetches a page with the site cookie and returns the first a.touchable that is neither
     * a._19no nor a.button. It returns null on any exception or when nothing matches.
     */
    private Element getElement(String url) {
        try {
            Document doc = Jsoup.connect(url)
                    .userAgent(userAgent)
                    .timeout(60 * 1000)
                    .cookie(site, CookieManager.getInstance().getCookie(site))
                    .get();
            return doc.select("a.touchable").not("a._19no").not("a.button").first();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void buildMessageNotification() {
        // The messages task replaces this text with the current count before each post.
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("You have 1 new message!");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // The message alert carries a "mess" extra, while postSiteNotification sends a "link"
        // extra instead.
        notificationIntent.putExtra("mess", "mess");
        // Request code 1 keeps this PendingIntent apart from the site notification's (0), whose
        // FLAG_UPDATE_CURRENT would otherwise replace these extras with its link.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        // The vibration pattern lists off, on and off durations in ms. Null leaves this builder
        // without vibration.
        if (isVibrate) {
            builder.setVibrate(new long[]{1000, 1000, 1000});
        } else {
            builder.setVibrate(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postSiteNotification(String text, String link) {
        // A builder of its own, so the shared message builder keeps its text and link.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("link", link);
        // Request code 0 with FLAG_UPDATE_CURRENT updates the same PendingIntent each time, so its
        // link extra is always the latest one posted.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        if (isVibrate) {
            builder.setVibrate(new long[]{1000, 1000, 1000});
        } else {
            builder.setVibrate(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This uses notification id 0, the same id as the message alert, so each replaces the
        // other in the shade.
        manager.notify(0, builder.build());
    }

    /**
     * Acts only when the screen is off. It takes a full wake lock that turns the screen on and a
     * CPU lock, and each lock is released by its 10 s timeout.
     */
    private void wakeScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        Log.e("screen on......", "" + isScreenOn);

        if (!isScreenOn) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(10000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops future ticks, but a tick that is already running finishes. purge drops
        // the cancelled tasks from each queue.
        stopTimerNotifi();
        stopTimerMess();
    }

    private void stopTimerNotifi() {
        if (timerNotifi != null) {
            timerNotifi.cancel();
            timerNotifi.purge();
        }
    }

    private void stopTimerMess() {
        if (timerMess != null) {
            timerMess.cancel();
            timerMess.purge();
        }
    }
}
