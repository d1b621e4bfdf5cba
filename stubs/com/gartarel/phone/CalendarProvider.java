/*
 * Runs every content call as plain SQL on one shared database, with no access checks or sync
 * adapter handling, and rebuilds the instances table on each instances query.
 */
package com.gartarel.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;
import java.util.TimeZone;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.Duration;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), with the tables and
 * columns that PhoneCalendar uses. Rows live in SQLite and the caller's selections run as given:
 * content://com.android.calendar/TABLE[/ID] for calendars, events and reminders, and
 * instances/when/BEGIN/END for the occurrences in that window, expanded from each event's RRULE.
 */
public class CalendarProvider extends ContentProvider {

    // One phone at a time: the last phone's database is closed when the next one starts.
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
                + " account_type TEXT, ownerAccount TEXT, isPrimary INTEGER DEFAULT 0, calendar_color INTEGER DEFAULT 0,"
                + " sync_events INTEGER DEFAULT 0, calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT, eventTimezone TEXT, hasAlarm INTEGER,"
                + " availability INTEGER, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE instances (event_id INTEGER, begin INTEGER, `end` INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("instances".equals(path.get(0))) {
            expand(Long.parseLong(path.get(2)), Long.parseLong(path.get(3)));
        }
        return db.query(path.get(0), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts into any table that the uri's last segment names, calendars included, whereas
        // the Android calendar provider accepts new calendars only from a sync adapter.
        return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = uri.getPathSegments().get(0);
        if ("events".equals(table)) {
            // An event's reminders go with it.
            db.delete("reminders", "event_id IN (SELECT _id FROM events WHERE " + where(uri, selection) + ")", args);
        }
        return db.delete(table, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the Android calendar provider returns a MIME type for its
        // uris.
        return null;
    }

    /** The caller's selection, narrowed to the row that the uri names. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2) return selection == null ? "1" : selection;
        String row = "_id = " + Long.parseLong(path.get(1));
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    /** Fills the instances table with every occurrence that overlaps [begin, end). */
    private void expand(long begin, long end) {
        db.delete("instances", null, null);
        try (Cursor c = db.query("events", new String[] {"_id", "dtstart", "dtend", "duration", "rrule", "eventTimezone"},
                "deleted = 0", null, null, null, null)) {
            while (c.moveToNext()) {
                long start = c.getLong(1);
                long length = c.isNull(3) ? c.getLong(2) - start : Duration.parse(c.getString(3)).toMillis();
                if (c.isNull(4)) {
                    addInstance(c.getLong(0), start, length, begin, end);
                    continue;
                }
                TimeZone zone = TimeZone.getTimeZone(c.isNull(5) ? "UTC" : c.getString(5));
                RecurrenceRuleIterator it = new RecurrenceRule(c.getString(4)).iterator(new DateTime(zone, start));
                while (it.hasNext()) {
                    long at = it.nextMillis();
                    if (at >= end) break;
                    addInstance(c.getLong(0), at, length, begin, end);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void addInstance(long eventId, long at, long length, long begin, long end) {
        if (at >= end || at + length <= begin) return;
        ContentValues row = new ContentValues();
        row.put("event_id", eventId);
        row.put("begin", at);
        row.put("end", at + length);
        db.insert("instances", null, row);
    }
}
