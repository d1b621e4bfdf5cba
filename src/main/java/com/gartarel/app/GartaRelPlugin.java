/*
 * Bridges calls from the web layer to native code, and each plugin method parses the call's JSON
 * and hands plain values to the timer notification, alarm, language or calendar helpers. `load`
 * installs a static listener that turns notification button presses into "timerButton" events for
 * JavaScript, and `handleOnDestroy` removes it again. Each calendar-provider method checks the
 * "calendar" permission alias first. When access is missing, the method requests it with a named
 * callback that re-checks the grant, and the provider work then runs on a new thread that resolves
 * or rejects the call. A private preferences file records whether the exact-alarm prompt has
 * already been shown.
 */
package com.gartarel.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the web app and the native side: the training timer
 * notification, rest alarms, the app language and the phone calendar.
 */
@CapacitorPlugin(
    name = "GartaRel",
    permissions = {
        @Permission(
            alias = GartaRelPlugin.CALENDAR,
            strings = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }
        )
    }
)
public class GartaRelPlugin extends Plugin {

    // Names the permission group in the annotation above and in every getPermissionState and
    // requestPermissionForAlias call, so READ_CALENDAR and WRITE_CALENDAR are checked and
    // requested together under one alias.
    static final String CALENDAR = "calendar";

    private static final String PREFS = "gartarel_plugin";
    // Holds whether the exact-alarm explanation has been shown; it is kept in this plugin's own
    // file, apart from the calendar file "gartarel_calendar".
    private static final String KEY_EXACT_ASKED = "exact_asked";

    @Override
    public void load() {
        // Clear any timer notification left over from an earlier run.
        TrainingNotification.hide(getContext());
        // The listener is static, so a later `load` replaces it and presses reach only the
        // instance that set it last; each press arrives in JavaScript with both the action and the
        // key.
        TrainingNotification.listener = (action, key) -> {
            JSObject data = new JSObject();
            data.put("action", action);
            data.put("key", key);
            notifyListeners("timerButton", data);
        };
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing the static reference first stops it from pointing at this destroyed instance;
        // the notification is then taken down.
        TrainingNotification.listener = null;
        TrainingNotification.hide(getContext());
    }

    @PluginMethod
    public void showTimer(PluginCall call) {
        // A missing "buttons" array gives no buttons, and each entry needs string "action" and
        // "label" fields. For example, [{action:"pause",label:"Pause"},{action:"skip"}] yields one
        // button, because the second entry throws in getString and is dropped.
        JSArray rawButtons = call.getArray("buttons", new JSArray());
        List<TrainingNotification.Button> buttons = new ArrayList<>();
        for (int i = 0; i < rawButtons.length(); i++) {
            try {
                JSONObject button = rawButtons.getJSONObject(i);
                buttons.add(new TrainingNotification.Button(
                        button.getString("action"),
                        button.getString("label")
                ));
            } catch (JSONException ignored) {
                // A button we cannot read is a button we do not draw.
            }
        }
        // Missing fields fall back to an empty title and body, clock "none" and an empty key, and
        // an absent or non-numeric "at" becomes the current time, because optLong returns its
        // fallback.
        TrainingNotification.show(
                getContext(),
                call.getString("title", ""),
                call.getString("body", ""),
                call.getString("clock", "none"),
                call.getData().optLong("at", System.currentTimeMillis()),
                call.getString("key", ""),
                buttons
        );
        call.resolve();
    }

    @PluginMethod
    public void hideTimer(PluginCall call) {
        TrainingNotification.hide(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setAlarms(PluginCall call) {
        JSArray source = call.getArray("alarms", new JSArray());
        // One sound is read for the whole batch and applied to every alarm built below.
        String sound = call.getString("sound", RestAlarms.DEFAULT_SOUND);
        List<RestAlarms.Alarm> alarms = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            try {
                JSONObject alarm = source.getJSONObject(i);
                // "at" is required, so an entry without a numeric time is skipped; title and body
                // may be absent and are then passed as null.
                alarms.add(new RestAlarms.Alarm(
                        alarm.getLong("at"),
                        alarm.optString("title", null),
                        alarm.optString("body", null),
                        sound
                ));
            } catch (JSONException ignored) {
                // A date we cannot read is a date we do not schedule.
            }
        }
        // This runs even when every entry was skipped, in which case it receives an empty list.
        RestAlarms.replaceAll(getContext(), alarms);
        call.resolve();
    }

    /**
     * Stores the language used for text the native side shows on its own.
     */
    @PluginMethod
    public void setLanguage(PluginCall call) {
        AppLanguage.set(getContext(), call.getString("language", "en"));
        call.resolve();
    }

    /**
     * On Android 12 and later, asks once, with an explanation, to allow exact
     * alarms, and remembers that it has asked. Resolves with whether exact
     * alarms were already allowed.
     */
    @PluginMethod
    public void askForExactAlarmsOnce(PluginCall call) {
        AlarmManager manager = getContext().getSystemService(AlarmManager.class);
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Read before the version check, so the result reports the current permission on every
        // path, including the ones that return early.
        boolean granted = RestAlarms.canScheduleExact(manager);
        JSObject result = new JSObject();
        result.put("granted", granted);

        // Three cases resolve without a prompt: exact alarms already allowed, Android before 12
        // (API 31, where the exact-alarm settings screen does not exist), or the prompt already
        // shown once.
        if (granted || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || prefs.getBoolean(KEY_EXACT_ASKED, false)) {
            call.resolve(result);
            return;
        }
        // The flag is saved before the dialog appears, so a dialog that is dismissed or cancelled
        // still counts as the single ask.
        prefs.edit().putBoolean(KEY_EXACT_ASKED, true).apply();

        Context context = getContext();
        // The dialog must be built on the UI thread. Its three outcomes (allow, later, cancel)
        // each resolve the call with the value measured before asking, so a choice made in
        // settings is not reflected in this result.
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setTitle(AppLanguage.text(context, R.string.exactAlarmTitle))
                .setMessage(AppLanguage.text(context, R.string.exactAlarmMessage))
                .setPositiveButton(AppLanguage.text(context, R.string.exactAlarmAllow), (dialog, which) -> {
                    try {
                        // The intent targets this app's own package, so the settings screen opens
                        // on its exact-alarm switch; any RuntimeException, including
                        // ActivityNotFoundException, is swallowed and the call still resolves.
                        getActivity().startActivity(new Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + getContext().getPackageName())
                        ));
                    } catch (RuntimeException ignored) {
                        // The settings screen could not be opened; carry on.
                    }
                    call.resolve(result);
                })
                .setNegativeButton(AppLanguage.text(context, R.string.exactAlarmLater), (dialog, which) -> call.resolve(result))
                .setOnCancelListener(dialog -> call.resolve(result))
                .show());
    }

    @PluginMethod
    public void addToCalendar(PluginCall call) {
        Long begin = call.getLong("begin");
        Long end = call.getLong("end");
        // getLong yields null for a missing or non-numeric value, so both times must be present
        // before the intent is built.
        if (begin == null || end == null) {
            call.reject("begin and end are required");
            return;
        }
        // The insert intent opens the calendar app's event editor with these fields filled in,
        // which needs no calendar permission. The call resolves once the activity starts, not when
        // the user saves the event.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, call.getString("title"))
                .putExtra(CalendarContract.Events.DESCRIPTION, call.getString("description"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        String rrule = call.getString("rrule");
        // An empty rrule counts as absent, so the event is offered as a one-off.
        if (rrule != null && !rrule.isEmpty()) {
            intent.putExtra(CalendarContract.Events.RRULE, rrule);
        }
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject(AppLanguage.text(getContext(), R.string.noCalendarApp));
        }
    }

    /**
     * Every visible calendar the app may write to, best candidates first,
     * with the one last written to marked as current.
     */
    @PluginMethod
    public void listCalendars(PluginCall call) {
        if (getPermissionState(CALENDAR) != PermissionState.GRANTED) {
            // The callback is looked up by name, so this string must match the method
            // `listPermissionAnswered` exactly.
            requestPermissionForAlias(CALENDAR, call, "listPermissionAnswered");
            return;
        }
        runListCalendars(call);
    }

    @PermissionCallback
    private void listPermissionAnswered(PluginCall call) {
        if (getPermissionState(CALENDAR) == PermissionState.GRANTED) {
            runListCalendars(call);
        } else {
            call.reject(AppLanguage.text(getContext(), R.string.calendarPermissionDenied), "PERMISSION");
        }
    }

    private void runListCalendars(PluginCall call) {
        // Provider queries run on a fresh thread, and the call is resolved or rejected from that
        // thread.
        new Thread(() -> {
            try {
                // Returns -1 when the schedule has never been written; it is compared with each
                // row id to set the "current" flag.
                long saved = PhoneCalendar.currentCalendarId(getContext());
                JSArray list = new JSArray();
                for (PhoneCalendar.Target c : PhoneCalendar.calendars(getContext().getContentResolver())) {
                    JSObject row = new JSObject();
                    row.put("id", c.id);
                    row.put("name", c.name);
                    row.put("account", c.account);
                    row.put("google", c.google);
                    // The mask drops the alpha byte before formatting, so a provider color of
                    // 0xFF3F51B5 becomes "#3F51B5".
                    row.put("color", String.format("#%06X", c.color & 0xFFFFFF));
                    row.put("current", c.id == saved);
                    list.put(row);
                }
                JSObject result = new JSObject();
                result.put("calendars", list);
                call.resolve(result);
            } catch (RuntimeException e) {
                // Falls back to a fixed message when the exception carries none.
                call.reject(e.getMessage() != null ? e.getMessage() : "Could not read your calendars");
            }
        }).start();
    }

    /**
     * Writes the schedule onto the phone calendar.
     *
     * A `calendarId` picks the calendar to write to; without one the calendar
     * last written to is used, or else the best candidate.
     */
    @PluginMethod
    public void syncCalendar(PluginCall call) {
        if (getPermissionState(CALENDAR) != PermissionState.GRANTED) {
            // Only asks for permission when the caller says so.
            if (!call.getBoolean("ask", false)) {
                // Rejects with code "PERMISSION" and no system prompt, so a caller can sync
                // without a permission dialog appearing.
                call.reject("Calendar access is off", "PERMISSION");
                return;
            }
            // The callback is found by name, so this string must match
            // `calendarPermissionAnswered`.
            requestPermissionForAlias(CALENDAR, call, "calendarPermissionAnswered");
            return;
        }
        runCalendarSync(call);
    }

    @PermissionCallback
    private void calendarPermissionAnswered(PluginCall call) {
        if (getPermissionState(CALENDAR) == PermissionState.GRANTED) {
            runCalendarSync(call);
        } else {
            call.reject(AppLanguage.text(getContext(), R.string.calendarPermissionDenied), "PERMISSION");
        }
    }

    private void runCalendarSync(PluginCall call) {
        // Parsing happens on the calling thread before the worker starts. Each event needs key,
        // title, begin, durationMinutes, rrule and timeZone; description defaults to empty and
        // reminders to none.
        JSArray rawEvents = call.getArray("events", new JSArray());
        List<PhoneCalendar.Event> events = new ArrayList<>();
        for (int i = 0; i < rawEvents.length(); i++) {
            try {
                JSONObject event = rawEvents.getJSONObject(i);
                List<Integer> reminders = new ArrayList<>();
                JSONArray rawReminders = event.optJSONArray("reminders");
                if (rawReminders != null) {
                    for (int j = 0; j < rawReminders.length(); j++) {
                        // A reminder that is not an integer throws here, which drops the whole
                        // event rather than just that reminder.
                        reminders.add(rawReminders.getInt(j));
                    }
                }
                events.add(new PhoneCalendar.Event(
                        event.getString("key"),
                        event.getString("title"),
                        event.optString("description", ""),
                        event.getLong("begin"),
                        event.getInt("durationMinutes"),
                        event.getString("rrule"),
                        event.getString("timeZone"),
                        reminders
                ));
            } catch (JSONException ignored) {
                // An event we cannot read is an event we do not write.
            }
        }
        // -1 when no calendar was asked for.
        long preferred = call.getData().optLong("calendarId", -1);

        // Calendar provider work runs off the main thread.
        new Thread(() -> {
            try {
                // PhoneCalendar.sync treats any negative id as "none asked" and falls back to the
                // calendar it remembers; a null result means no writable calendar was found.
                PhoneCalendar.Result result = PhoneCalendar.sync(getContext(), events, preferred);
                if (result == null) {
                    call.reject(AppLanguage.text(getContext(), R.string.noCalendarAccount), "NO_CALENDAR");
                    return;
                }
                JSObject out = new JSObject();
                out.put("calendar", result.target.name);
                out.put("account", result.target.account);
                // "written" counts events inserted or updated in this run, "upcoming" counts those
                // with an occurrence in the next two weeks, and "syncs" is false when automatic
                // sync is off for the target's account.
                out.put("written", result.written);
                out.put("upcoming", result.upcoming);
                out.put("syncs", result.syncsToAccount);
                call.resolve(out);
            } catch (RuntimeException e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Could not update your calendar");
            }
        }).start();
    }

    /**
     * Takes the written events off the phone calendar. Without calendar
     * permission this resolves without doing anything.
     */
    @PluginMethod
    public void removeCalendarEvents(PluginCall call) {
        if (getPermissionState(CALENDAR) != PermissionState.GRANTED) {
            // Without permission the provider is left untouched, and the call still resolves as a
            // success.
            call.resolve();
            return;
        }
        new Thread(() -> {
            try {
                // Deletes the rows recorded by earlier syncs and forgets them; this is provider
                // work, so it runs off the main thread.
                PhoneCalendar.removeAll(getContext());
                call.resolve();
            } catch (RuntimeException e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Could not update your calendar");
            }
        }).start();
    }

    @PluginMethod
    public void openCalendarApp(PluginCall call) {
        // When "at" is absent, the calendar opens at the current time.
        long at = call.getLong("at", System.currentTimeMillis());
        // Builds CalendarContract.CONTENT_URI/time/<millis>, the view URI that calendar apps use
        // to open at a given moment.
        Uri uri = CalendarContract.CONTENT_URI.buildUpon()
                .appendPath("time")
                .appendPath(String.valueOf(at))
                .build();
        // The new-task flag is copied into both attempts below, since the second one reuses this
        // same intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The first attempt restricts a copy of the intent to one calendar package. If that
            // package is not installed, it throws ActivityNotFoundException, and the unrestricted
            // intent is tried next.
            getActivity().startActivity(new Intent(intent).setPackage("com.google.android.calendar"));
            call.resolve();
            return;
        } catch (ActivityNotFoundException ignored) {
            // Fall through to whichever calendar app handles the intent.
        }
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // Reached only when no installed app handles the view intent at all.
            call.reject(AppLanguage.text(getContext(), R.string.noCalendarApp));
        }
    }
}
