/*
 * Keeps per-run state that start() sets up and every later step needs. This includes the WebView
 * used to post messages and read replies, a counter for callback ids, and the last script seen, so
 * that repeated replies are told apart. It also holds the sounds played and the last state()
 * snapshot that changes() compares against. start() must therefore run before call, phone, settle
 * or changes.
 */
package com.gartarel.phone;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.gartarel.app.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone and the app's web front end, run under Robolectric: it launches the real
 * MainActivity, then does the steps of the JSON file named by -Dsteps in order, printing what
 * each gives back. A step is a web call, {"call": method, "options": {...}}, sent as the web page
 * sends it, or a phone step, {"phone": what, ...}, something the phone or its user does. The tests
 * drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public ActivityController<MainActivity> app;
    public final Application context = RuntimeEnvironment.getApplication();
    private WebView webView;
    private String lastScript;
    private int callbackId;
    private List<String> shown;
    private final List<ShadowMediaPlayer> played = new ArrayList<>();

    /** Runs the steps file: mvn test -Dtest=Phone -Dsteps=FILE */
    @Test
    public void run() throws Exception {
        start();
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("steps")))));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("> " + step);
            List<JSONObject> replies = step.has("call")
                    ? call(step.getString("call"), step.optJSONObject("options"))
                    : phone(step);
            for (JSONObject reply : replies) {
                System.out.println("  web <- " + reply);
            }
            for (String line : changes()) {
                System.out.println("  " + line);
            }
        }
    }

    /** The phone launches the app, with a WebView, a settings app and the calendar provider. */
    public Phone start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf(context).checkActivities(true);
        install("com.android.settings", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package", null);
        install("org.robolectric.permissioncontroller", PackageManager.ACTION_REQUEST_PERMISSIONS, null, null);
        // Robolectric fails on an intent for a package that it has never seen, where a phone finds no
        // activity: Google Calendar is there, taking nothing until it is installed.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity("com.google.android.calendar"));
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ContentResolver.setMasterSyncAutomatically(true);
        // The media player takes any sound, so that a ring can be heard.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        webView = bridge().getWebView();
        shown = state();
        return this;
    }

    public Bridge bridge() {
        return app.get().getBridge();
    }

    /** A web call to GartaRel; returns every message that reached the web page meanwhile. */
    public List<JSONObject> call(String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", "GartaRel")
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return settle();
    }

    public List<JSONObject> call(String method, String options) throws Exception {
        return call(method, new JSONObject(options));
    }

    public List<JSONObject> phone(String step) throws Exception {
        return phone(new JSONObject(step));
    }

    /** Something the phone or its user does. */
    public List<JSONObject> phone(JSONObject step) throws Exception {
        switch (step.getString("phone")) {
            case "close":
                app.pause().stop().destroy();
                break;
            case "background":
                app.pause().stop();
                break;
            case "foreground":
                app.restart().resume();
                break;
            case "press":
                // A tap on a notification's button sends the button's PendingIntent.
                Notification notification = shadowOf(notifications()).getNotification(step.getInt("notification"));
                Object button = step.opt("button");
                for (int i = 0; i < notification.actions.length; i++) {
                    if (button.equals(i) || button.equals(notification.actions[i].title.toString())) {
                        notification.actions[i].actionIntent.send();
                    }
                }
                break;
            case "fire":
                ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
                // Fires the next scheduled alarm at once, whatever its trigger time, whereas a
                // phone would wait until that time.
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                break;
            case "notifications":
                shadowOf(notifications()).setNotificationsEnabled(step.getBoolean("on"));
                break;
            case "exactAlarms":
                ShadowAlarmManager.setCanScheduleExactAlarms(step.getBoolean("allowed"));
                break;
            case "dialog":
                // "allow", "later", or anything else to dismiss it.
                String answer = step.getString("answer");
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (answer.equals("allow") || answer.equals("later")) {
                    dialog.getButton(answer.equals("allow") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    dialog.cancel();
                }
                break;
            case "permission":
                // The user answers the permission dialog that the app opened last.
                ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                if (step.getBoolean("allow")) {
                    shadowOf(context).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "calendar":
                ContentValues calendar = new ContentValues();
                calendar.put("calendar_displayName", step.optString("name"));
                calendar.put("account_name", step.optString("account"));
                calendar.put("account_type", step.optString("accountType", "com.google"));
                calendar.put("ownerAccount", step.optString("owner", step.optString("account")));
                calendar.put("calendar_access_level", step.optInt("access", CalendarContract.Calendars.CAL_ACCESS_OWNER));
                calendar.put("visible", step.optBoolean("visible", true) ? 1 : 0);
                calendar.put("isPrimary", step.optBoolean("primary") ? 1 : 0);
                calendar.put("calendar_color", step.optInt("color"));
                calendar.put("sync_events", step.optBoolean("sync", true) ? 1 : 0);
                context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
                break;
            case "accountSync":
                ContentResolver.setSyncAutomatically(new Account(step.getString("account"), step.optString("accountType", "com.google")),
                        CalendarContract.AUTHORITY, step.getBoolean("on"));
                break;
            case "deleteEvent":
                context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "title = ?", new String[] {step.getString("title")});
                break;
            case "install":
                install(step.getString("package"), Intent.ACTION_VIEW, "content", CalendarContract.AUTHORITY);
                install(step.getString("package"), Intent.ACTION_INSERT, "content", CalendarContract.AUTHORITY);
                break;
            case "uninstall":
                shadowOf(context.getPackageManager()).clearIntentFilterForActivity(activity(step.getString("package")));
                break;
            default:
                throw new IllegalArgumentException("unknown phone step " + step);
        }
        return settle();
    }

    private static ComponentName activity(String packageName) {
        return new ComponentName(packageName, packageName + ".Main");
    }

    /** An app whose activity takes the action on the scheme's (and authority's) uris. */
    private void install(String packageName, String action, String scheme, String authority) {
        ComponentName activity = activity(packageName);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (authority != null) filter.addDataAuthority(authority, null);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    public NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Lets the plugin thread and the threads it started finish, then runs the main looper one task
     * at a time, collecting each message evaluated in the web page.
     */
    public List<JSONObject> settle() throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) thread.join(5000);
        }
        List<JSONObject> replies = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Each reply is a new string, so an equal reply sent twice is still seen twice.
            if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                replies.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
            lastScript = script;
        }
        return replies;
    }

    /** What the phone shows now, one line a thing. */
    public List<String> state() {
        List<String> lines = new ArrayList<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            NotificationChannel channel = notifications().getNotificationChannel(n.getChannelId());
            StringBuilder line = new StringBuilder("notification " + posted.getId() + " channel " + n.getChannelId()
                    + " \"" + channel.getName() + "\" sound " + resourceName(channel.getSound())
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) {
                line.append(" | chronometer ").append(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN) ? "down to " : "up from ")
                        .append(Instant.ofEpochMilli(n.when));
            }
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                line.append(" [").append(action.title).append("]");
            }
            lines.add(line.toString());
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent ring = shadowOf(alarm.operation).getSavedIntent();
            lines.add("alarm " + Instant.ofEpochMilli(alarm.triggerAtTime) + (alarm.getAlarmClockInfo() != null ? " exact" : " inexact")
                    + ": " + ring.getStringExtra("title") + " | " + ring.getStringExtra("body") + " | sound " + ring.getStringExtra("sound"));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("dialog " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (shadowOf(vibrator).isVibrating()) {
            lines.add("vibrating " + Arrays.toString(shadowOf(vibrator).getPattern()));
        }
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {
                "_id", "(SELECT calendar_displayName FROM calendars WHERE _id = calendar_id)", "title", "dtstart", "duration", "rrule",
                "(SELECT group_concat(minutes) FROM reminders WHERE event_id = events._id)"}, null, null, "_id")) {
            while (c != null && c.moveToNext()) {
                lines.add("event " + c.getLong(0) + " on " + c.getString(1) + ": " + c.getString(2) + " | " + Instant.ofEpochMilli(c.getLong(3))
                        + " " + c.getString(4) + " " + c.getString(5) + " | reminders " + c.getString(6));
            }
        }
        return lines;
    }

    /** What changed on the phone since the last look: sounds, started activities and state. */
    public List<String> changes() {
        List<String> lines = new ArrayList<>();
        for (ShadowMediaPlayer player : played) {
            String sound = "sound " + resourceName(player.getSourceUri());
            if (player.getSourceUri() != null && !lines.contains(sound)) lines.add(sound);
        }
        played.clear();
        for (Intent started; (started = shadowOf(context).getNextStartedActivity()) != null; ) {
            lines.add("started " + started.getAction() + " " + started.getData() + " " + started.getPackage()
                    + (started.getExtras() == null ? "" : " " + started.getExtras()));
        }
        List<String> now = state();
        for (String line : shown) {
            if (!now.contains(line)) lines.add("- " + line);
        }
        for (String line : now) {
            if (!shown.contains(line)) lines.add("+ " + line);
        }
        shown = now;
        return lines;
    }

    private String resourceName(Uri sound) {
        return sound == null ? "none" : context.getResources().getResourceEntryName(Integer.parseInt(sound.getLastPathSegment()));
    }
}
