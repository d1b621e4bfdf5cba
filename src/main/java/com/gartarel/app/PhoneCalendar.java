/*
 * Writes a list of recurring training events into one writable phone calendar and keeps them in
 * step across repeated syncs. Two preferences, the id of the calendar last written to and a JSON
 * map from schedule key to event row id, are the state shared by `sync`, `removeAll` and
 * `currentCalendarId`. `sync` ranks the writable visible calendars with `calendars`, picks one,
 * and updates or inserts each incoming event with fresh reminders. It then deletes the mapped rows
 * whose keys are gone, saves the new map, requests an upload, and counts events with occurrences
 * in the coming two weeks. Every method works on the provider synchronously, and the plugin calls
 * them from worker threads.
 */
package com.gartarel.app;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the training schedule mirrored onto the phone calendar.
 *
 * This reads and writes the calendar provider directly and remembers which
 * events it wrote, keyed by the schedule's own keys, so that later syncs
 * update, add and remove only its own rows.
 */
final class PhoneCalendar {

    private static final String PREFS = "gartarel_calendar";
    /**
     * Holds the target calendar's id after each sync; `removeAll` leaves it in place, so the same
     * calendar is preferred again later.
     */
    private static final String KEY_CALENDAR_ID = "calendar_id";
    /**
     * Holds a JSON object mapping each schedule key to the event row id written for it, for
     * example {"a":412,"b":413}.
     */
    private static final String KEY_EVENTS = "events";

    /**
     * 86,400,000 ms, used to build the window in countUpcoming.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private PhoneCalendar() {}

    /**
     * Candidate calendar, ranked by score. For example, a synced Google calendar that is not
     * primary scores 8+4=12 and outranks a local primary one, which scores 2.
     */
    static final class Target {
        final long id;
        final String name;
        final String account;
        final String accountType;
        final int color;
        final boolean google;
        final boolean primary;
        final int score;

        Target(long id, String name, String account, String accountType, int color, boolean primary, boolean synced) {
            this.id = id;
            this.name = name;
            this.account = account;
            this.accountType = accountType;
            this.color = color;
            this.google = "com.google".equals(accountType);
            this.primary = primary;
            // Synced calendars rank first, then Google accounts, then primary ones.
            this.score = (synced ? 8 : 0) + (google ? 4 : 0) + (primary ? 2 : 0);
        }
    }

    /**
     * One schedule entry: begin is epoch milliseconds, durationMinutes becomes the DURATION field,
     * and reminders are minutes before each occurrence.
     */
    static final class Event {
        final String key;
        final String title;
        final String description;
        final long begin;
        final int durationMinutes;
        final String rrule;
        final String timeZone;
        final List<Integer> reminders;

        Event(String key, String title, String description, long begin, int durationMinutes, String rrule, String timeZone, List<Integer> reminders) {
            this.key = key;
            this.title = title;
            this.description = description;
            this.begin = begin;
            this.durationMinutes = durationMinutes;
            this.rrule = rrule;
            this.timeZone = timeZone;
            this.reminders = reminders;
        }
    }

    /**
     * The outcome reported back to the plugin: where the events went, how many were written, how
     * many occur soon, and whether the account syncs on its own.
     */
    static final class Result {
        final Target target;
        final int written;
        final int upcoming;
        final boolean syncsToAccount;

        Result(Target target, int written, int upcoming, boolean syncsToAccount) {
            this.target = target;
            this.written = written;
            this.upcoming = upcoming;
            this.syncsToAccount = syncsToAccount;
        }
    }

    /** Returns null when there is nowhere to write the schedule. */
    static Result sync(Context context, List<Event> incoming, long preferredId) {
        ContentResolver resolver = context.getContentResolver();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // -1 when no sync has run yet.
        long remembered = prefs.getLong(KEY_CALENDAR_ID, -1);

        // A non-negative preferred id wins over the remembered one. If the wanted id is not among
        // the writable visible calendars, the top-ranked one is used; for example, wanted 7 with
        // candidates [3,7] gives 7, and wanted 9 gives 3.
        Target target = pickCalendar(calendars(resolver), preferredId >= 0 ? preferredId : remembered);
        if (target == null) {
            return null;
        }

        JSONObject previous = loadEvents(prefs);
        JSONObject written = new JSONObject();

        // Moving to another calendar takes the events off the previous one.
        if (remembered != target.id) {
            deleteAll(resolver, previous);
            // With the map emptied, every incoming event below is inserted fresh on the new
            // calendar instead of being updated by an old row id.
            previous = new JSONObject();
        }

        Set<String> kept = new HashSet<>();
        List<Long> ids = new ArrayList<>();

        for (Event event : incoming) {
            // Every incoming key is marked kept, whether or not its write below succeeds.
            kept.add(event.key);
            // -1 for a key with no saved row.
            long id = previous.optLong(event.key, -1);
            ContentValues values = eventValues(target.id, event);

            // A saved row is updated only if it still exists and is not marked deleted. An update
            // that changes zero rows is demoted to an insert, so events removed in the calendar
            // app come back.
            if (id >= 0 && exists(resolver, id)) {
                // One UPDATE rewrites every occurrence of an RRULE event.
                if (resolver.update(eventUri(id), values, null, null) == 0) {
                    id = -1;
                }
            } else {
                id = -1;
            }
            if (id < 0) {
                Uri inserted = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                if (inserted == null) {
                    continue;
                }
                // The new row id is taken from the URI the provider returns.
                id = ContentUris.parseId(inserted);
            }

            // Runs for updated and inserted rows alike, so reminders always match the incoming
            // list after the write.
            setReminders(resolver, id, event.reminders);
            ids.add(id);
            try {
                // `written` starts empty, so keys missing from this run drop out of the saved map.
                written.put(event.key, id);
            } catch (JSONException ignored) {
                // Only a null key can fail here.
            }
        }

        // Only ever our own rows: the saved map is what we wrote.
        for (Iterator<String> it = previous.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!kept.contains(key)) {
                // For example, with previous {a:10,b:11} and incoming keys a and c, row 11 is
                // deleted, 10 is updated and c is inserted, leaving the map {a:10,c:<new id>}.
                resolver.delete(eventUri(previous.optLong(key)), null, null);
            }
        }

        // Saved only after all provider writes; apply writes to disk asynchronously.
        prefs.edit()
                .putLong(KEY_CALENDAR_ID, target.id)
                .putString(KEY_EVENTS, written.toString())
                .apply();

        boolean syncsToAccount = requestUpload(target);
        // Only ids written in this run are counted as upcoming.
        return new Result(target, ids.size(), countUpcoming(resolver, ids), syncsToAccount);
    }

    static void removeAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Deletes each row in the saved map and then drops the map; the calendar id stays, so the
        // next sync inserts everything again on the same calendar.
        deleteAll(context.getContentResolver(), loadEvents(prefs));
        prefs.edit().remove(KEY_EVENTS).apply();
    }

    /**
     * The calendar the schedule was last written to, or -1 when it has never
     * been written.
     */
    static long currentCalendarId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_CALENDAR_ID, -1);
    }

    /**
     * Visible calendars the app may write to, best candidates first.
     */
    static List<Target> calendars(ContentResolver resolver) {
        // Column order matters, because the loop reads by index: 0 id, 1 display name, 2 account
        // name, 3 account type, 4 owner account, 5 primary flag, 6 color, 7 sync flag.
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.SYNC_EVENTS
        };
        List<Target> list = new ArrayList<>();
        // Keeps only calendars the app may add events to (contributor access or higher) that are
        // visible; a null cursor gives an empty list.
        try (Cursor c = resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= " + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
                        + " AND " + CalendarContract.Calendars.VISIBLE + " = 1",
                null,
                null
        )) {
            if (c == null) {
                return list;
            }
            while (c.moveToNext()) {
                String account = c.getString(2);
                String declared = c.getString(1);
                // A calendar with no display name is shown under its account name.
                String name = declared != null && !declared.isEmpty() ? declared : account;
                // Primary, or owned by the account it belongs to.
                boolean mine = c.getInt(5) == 1
                        || (account != null && account.equals(c.getString(4)));
                // "mine" feeds the primary bonus, and SYNC_EVENTS = 1 feeds the synced bonus.
                list.add(new Target(c.getLong(0), name, account, c.getString(3), c.getInt(6), mine, c.getInt(7) == 1));
            }
        }
        // Sorts from high score to low; scores range from 0 to 14, so the subtraction cannot
        // overflow, and List.sort is stable, so ties keep the provider's order.
        list.sort((a, b) -> b.score - a.score);
        return list;
    }

    private static Target pickCalendar(List<Target> candidates, long wantedId) {
        for (Target target : candidates) {
            if (target.id == wantedId) {
                return target;
            }
        }
        // Returns null only when no writable visible calendar exists, which sync reports as
        // nowhere to write.
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private static ContentValues eventValues(long calendarId, Event event) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, event.title);
        values.put(CalendarContract.Events.DESCRIPTION, event.description);
        values.put(CalendarContract.Events.DTSTART, event.begin);
        // A recurring event carries a DURATION instead of an end.
        values.putNull(CalendarContract.Events.DTEND);
        // Written as an RFC 5545 duration, so 45 minutes becomes "PT45M".
        values.put(CalendarContract.Events.DURATION, "PT" + event.durationMinutes + "M");
        values.put(CalendarContract.Events.RRULE, event.rrule);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, event.timeZone);
        // HAS_ALARM is 1 only when reminders will be added by setReminders.
        values.put(CalendarContract.Events.HAS_ALARM, event.reminders.isEmpty() ? 0 : 1);
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        return values;
    }

    /** Wipes and rewrites the event's reminders. */
    private static void setReminders(ContentResolver resolver, long eventId, List<Integer> minutes) {
        // Every reminder for the event is deleted first, then one alert row is inserted per minute
        // value; an empty list leaves the event with none.
        resolver.delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
        for (Integer m : minutes) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, eventId);
            values.put(CalendarContract.Reminders.MINUTES, m);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
        }
    }

    /**
     * How many of the given events have an occurrence between a day ago and
     * fifteen days ahead.
     */
    private static int countUpcoming(ContentResolver resolver, List<Long> eventIds) {
        // With nothing written, the instances query is skipped.
        if (eventIds.isEmpty()) {
            return 0;
        }
        long now = System.currentTimeMillis();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, now - DAY_MS);
        // The window runs from a day ago to fifteen days ahead. For example, now =
        // 1,000,000,000,000 gives 999,913,600,000 to 1,001,296,000,000.
        ContentUris.appendId(builder, now + 15L * DAY_MS);

        Set<Long> wanted = new HashSet<>(eventIds);
        Set<Long> found = new HashSet<>();
        // Instances returns one row per occurrence across all calendars, so `wanted` filters to
        // this run's ids and the set counts a weekly event with three occurrences in the window
        // once.
        try (Cursor c = resolver.query(builder.build(), new String[]{CalendarContract.Instances.EVENT_ID}, null, null, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    if (wanted.contains(id)) {
                        found.add(id);
                    }
                }
            }
        }
        return found.size();
    }

    /**
     * Asks for the calendar to be uploaded now rather than at the provider's
     * own convenience, and reports whether automatic sync is switched on for
     * its account. Local calendars, and any failure, count as synced.
     */
    private static boolean requestUpload(Target target) {
        // A calendar without an account, or a local one, has nothing to upload and counts as
        // synced.
        if (target.account == null || target.accountType == null || "LOCAL".equals(target.accountType)) {
            return true;
        }
        try {
            Account account = new Account(target.account, target.accountType);
            // Automatic sync needs both the device-wide switch and the calendar sync switch for
            // this account.
            boolean automatic = ContentResolver.getMasterSyncAutomatically()
                    && ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY);
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            // A manual, expedited sync is requested even when automatic sync is off; the return
            // value reports the switches, not whether an upload happened.
            ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras);
            return automatic;
        } catch (RuntimeException e) {
            // A failure here, such as a SecurityException, is reported as synced.
            return true;
        }
    }

    private static boolean exists(ContentResolver resolver, long eventId) {
        try (Cursor c = resolver.query(eventUri(eventId), new String[]{CalendarContract.Events._ID}, CalendarContract.Events.DELETED + " = 0", null, null)) {
            // A row marked deleted counts as gone.
            return c != null && c.moveToFirst();
        }
    }

    private static Uri eventUri(long eventId) {
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
    }

    private static void deleteAll(ContentResolver resolver, JSONObject written) {
        for (Iterator<String> it = written.keys(); it.hasNext(); ) {
            // Deletes by row id only, so only rows this code recorded are removed.
            resolver.delete(eventUri(written.optLong(it.next())), null, null);
        }
    }

    private static JSONObject loadEvents(SharedPreferences prefs) {
        try {
            // An absent map reads as "{}", an empty map.
            return new JSONObject(prefs.getString(KEY_EVENTS, "{}"));
        } catch (JSONException e) {
            // Unreadable means the next sync rewrites from scratch.
            return new JSONObject();
        }
    }
}
