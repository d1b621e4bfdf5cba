/*
 * Tests the plugin's calendar calls against the CalendarProvider stub. They cover listing and
 * ranking the phone's writable calendars, syncing a keyed schedule of recurring events with
 * reminders into one chosen calendar, removing those events, and opening a calendar app with
 * intents. Calls that need calendar access reply only after the harness answers the permission
 * request, which the allowed helper does. Row ids in the assertions follow SQLite's numbering,
 * from 1 in insertion order.
 */
package com.gartarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.gartarel.phone.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    // Mondays from 5 January 2026, Wednesdays that ended in 2020, and weekly from twenty days ahead.
    private static final String LEGS = "{key: 'mon', title: 'Legs', begin: 1767600000000, durationMinutes: 45,"
            + " rrule: 'FREQ=WEEKLY;BYDAY=MO', timeZone: 'Asia/Jerusalem', reminders: [10, 60]}";
    /**
     * Its UNTIL lies in the past, so this event has no occurrence ahead of now; it has no
     * reminders field.
     */
    private static final String OLD = "{key: 'wed', title: 'Arms', begin: 1577872800000, durationMinutes: 30,"
            + " rrule: 'FREQ=WEEKLY;UNTIL=20200201T000000Z', timeZone: 'UTC'}";
    /**
     * Computed from the clock when the class loads, so it always starts twenty days after the run;
     * its empty reminders list writes no reminder rows.
     */
    private static final String LATER = "{key: 'run', title: 'Run', begin: " + (System.currentTimeMillis() + 20L * 86_400_000) + ", durationMinutes: 60,"
            + " rrule: 'FREQ=WEEKLY', timeZone: 'UTC', reminders: []}";

    private final Phone phone = new Phone();

    /**
     * Adds Work as calendar 1, with account type com.google by default and sync on, then the local
     * primary Phone calendar, not synced, as calendar 2.
     */
    private Phone withCalendars() throws Exception {
        phone.start().phone("{phone: 'calendar', name: 'Work', account: 'me@work.com', color: -13408564}");
        phone.phone("{phone: 'calendar', name: 'Phone', account: 'Phone', accountType: 'LOCAL', primary: true, sync: false}");
        return phone;
    }

    /** A web call that asks for calendar access, answered by the user. */
    private JSONObject allowed(String method, String options) throws Exception {
        // A call that needs access gets no reply until the permission answer, whose first message
        // is returned.
        assertTrue(phone.call(method, options).isEmpty());
        return phone.phone("{phone: 'permission', allow: true}").get(0);
    }

    /** Id, title, calendar and reminders of each event on the phone. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // The subquery joins each event's reminder minutes with commas, and gives null for an
        // event without reminders.
        try (Cursor c = phone.context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"_id", "title", "calendar_id",
                "(SELECT group_concat(minutes) FROM reminders WHERE event_id = events._id)"}, null, null, "_id")) {
            while (c.moveToNext()) {
                events.add(c.getLong(0) + " " + c.getString(1) + " on " + c.getLong(2) + " reminders " + c.getString(3));
            }
        }
        return events;
    }

    @Test
    public void listCalendarsAsksForAccessThenListsTheCalendars() throws Exception {
        withCalendars();
        JSONArray calendars = allowed("listCalendars", "{}").getJSONObject("data").getJSONArray("calendars");
        assertEquals(2, calendars.length());
        JSONObject work = calendars.getJSONObject(0);
        assertEquals("Work", work.getString("name"));
        assertEquals("me@work.com", work.getString("account"));
        // The google field is true for the default com.google account type. The color int
        // -13408564, which is 0xFF3366CC, comes back as #3366CC without its alpha.
        assertTrue(work.getBoolean("google"));
        assertEquals("#3366CC", work.getString("color"));
        // No calendar has been synced to yet, so none is current.
        assertFalse(work.getBoolean("current"));
    }

    @Test
    public void calendarsRankSyncedThenGoogleThenPrimaryAndHiddenOrReadOnlyAreLeftOut() throws Exception {
        phone.start().phone("{phone: 'calendar', name: 'Phone', account: 'Phone', accountType: 'LOCAL', primary: true, sync: false}");
        phone.phone("{phone: 'calendar', name: 'Home', account: 'me@gmail.com', primary: true, sync: false}");
        phone.phone("{phone: 'calendar', name: 'Hidden', account: 'me@gmail.com', visible: false}");
        phone.phone("{phone: 'calendar', name: 'Team', account: 'me@gmail.com', owner: 'boss@gmail.com', access: 200}");
        phone.phone("{phone: 'calendar', name: 'Tablet', account: 'Tablet', accountType: 'LOCAL', owner: 'someone'}");
        phone.phone("{phone: 'calendar', name: 'Work', account: 'me@work.com', owner: 'boss@work.com'}");
        JSONArray calendars = allowed("listCalendars", "{}").getJSONObject("data").getJSONArray("calendars");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < calendars.length(); i++) {
            names.add(calendars.getJSONObject(i).getString("name"));
        }
        // Hidden (not visible) and Team (access 200, read only) are left out. Work syncs and is a
        // com.google account, Tablet syncs only, Home is com.google and primary but not synced,
        // and Phone is only primary.
        assertEquals(List.of("Work", "Tablet", "Home", "Phone"), names);

        // Calendar 5 is Tablet, the fifth inserted; the access granted above lets this call run
        // without asking.
        phone.call("syncCalendar", "{calendarId: 5, events: [" + LEGS + "]}");
        JSONArray again = phone.call("listCalendars", "{}").get(0).getJSONObject("data").getJSONArray("calendars");
        assertTrue(again.getJSONObject(1).getBoolean("current"));
        assertFalse(again.getJSONObject(0).getBoolean("current"));
    }

    @Test
    public void syncCalendarWritesTheScheduleWithItsReminders() throws Exception {
        withCalendars();
        JSONObject result = allowed("syncCalendar", "{ask: true, events: [" + LEGS + ", " + OLD + ", " + LATER + "]}").getJSONObject("data");
        // With no calendarId, the top-ranked writable calendar, Work, is chosen.
        assertEquals("Work", result.getString("calendar"));
        assertEquals("me@work.com", result.getString("account"));
        assertEquals(3, result.getInt("written"));
        assertEquals(1, result.getInt("upcoming"));
        // syncs stays false for Work until the accountSync step below turns its account's sync on.
        assertFalse(result.getBoolean("syncs"));
        // All three were written to calendar 1 with ids 1 to 3, and only Legs has reminders.
        assertEquals(List.of("1 Legs on 1 reminders 10,60", "2 Arms on 1 reminders null", "3 Run on 1 reminders null"), events());

        phone.phone("{phone: 'accountSync', account: 'me@work.com', on: true}");
        assertTrue(phone.call("syncCalendar", "{events: [" + LEGS + "]}").get(0).getJSONObject("data").getBoolean("syncs"));
    }

    @Test
    public void aLaterSyncUpdatesReinsertsWhatTheUserDeletedAndDeletesWhatIsNoLongerSent() throws Exception {
        withCalendars();
        allowed("syncCalendar", "{ask: true, events: [" + LEGS + ", " + OLD + "]}");
        // The user deletes Legs, id 1, on the phone; the stub removes its reminders with it.
        phone.phone("{phone: 'deleteEvent', title: 'Legs'}");
        JSONObject result = phone.call("syncCalendar", "{events: [" + LEGS.replace("[10, 60]", "[5]") + ", "
                + OLD.replace("'wed', title: 'Arms'", "'fri', title: 'Core'") + "]}").get(0).getJSONObject("data");
        // Events are matched by key. Legs, now missing, is inserted again; Core, with the new key
        // fri, is inserted; and Arms, whose key wed is no longer sent, is deleted. So two rows are
        // written.
        assertEquals(2, result.getInt("written"));
        // The events table uses AUTOINCREMENT, so ids 1 and 2 are not reused and the new rows get
        // 3 and 4.
        assertEquals(List.of("3 Legs on 1 reminders 5", "4 Core on 1 reminders null"), events());

        phone.call("syncCalendar", "{events: [" + LEGS.replace("'Legs'", "'Legs and core'") + "]}");
        // The same key updates event 3 in place, with the new title and reminders, and Core is
        // deleted because it is no longer sent.
        assertEquals(List.of("3 Legs and core on 1 reminders 10,60"), events());
    }

    @Test
    public void choosingAnotherCalendarMovesTheEvents() throws Exception {
        withCalendars();
        allowed("syncCalendar", "{ask: true, events: [" + LEGS + ", " + OLD + "]}");
        JSONObject result = phone.call("syncCalendar", "{calendarId: 2, events: [" + LEGS + ", " + OLD + "]}").get(0).getJSONObject("data");
        assertEquals("Phone", result.getString("calendar"));
        assertTrue(result.getBoolean("syncs"));
        // Taken off the old calendar and written anew on the chosen one, which is remembered.
        assertEquals(List.of("3 Legs on 2 reminders 10,60", "4 Arms on 2 reminders null"), events());
        // Without calendarId, the remembered calendar 2 is used again, and Arms, which is not
        // sent, is deleted.
        phone.call("syncCalendar", "{events: [" + LEGS + "]}");
        assertEquals(List.of("3 Legs on 2 reminders 10,60"), events());
    }

    @Test
    public void syncCalendarRejectsWithoutAccess() throws Exception {
        phone.start();
        // Without ask and without access, the call is rejected at once with PERMISSION.
        JSONObject off = phone.call("syncCalendar", "{events: [" + LEGS + "]}").get(0).getJSONObject("error");
        assertEquals("PERMISSION", off.getString("code"));

        phone.call("syncCalendar", "{ask: true, events: [" + LEGS + "]}");
        JSONObject denied = phone.phone("{phone: 'permission', allow: false}").get(0).getJSONObject("error");
        assertEquals("PERMISSION", denied.getString("code"));
        // A denied request gives the same code with the calendarPermissionDenied text.
        assertEquals(phone.context.getString(R.string.calendarPermissionDenied), denied.getString("message"));
    }

    @Test
    public void syncCalendarRejectsWithoutACalendarItCanWrite() throws Exception {
        // Access 200 is CAL_ACCESS_READ, so the only calendar cannot be written and the sync fails
        // with NO_CALENDAR.
        phone.start().phone("{phone: 'calendar', name: 'Team', account: 'me@gmail.com', access: 200}");
        JSONObject none = allowed("syncCalendar", "{ask: true, events: [" + LEGS + "]}").getJSONObject("error");
        assertEquals("NO_CALENDAR", none.getString("code"));
    }

    @Test
    public void removeCalendarEventsTakesTheEventsOffAndKeepsTheCalendar() throws Exception {
        withCalendars();
        allowed("syncCalendar", "{ask: true, calendarId: 2, events: [" + LEGS + "]}");
        assertTrue(phone.call("removeCalendarEvents", "{}").get(0).getBoolean("success"));
        assertTrue(events().isEmpty());
        // Phone, at index 1, stays current after its events are removed.
        assertTrue(phone.call("listCalendars", "{}").get(0).getJSONObject("data").getJSONArray("calendars").getJSONObject(1).getBoolean("current"));
    }

    @Test
    public void addToCalendarOpensTheInsertScreenWithTheEvent() throws Exception {
        // The install step gives the package activities for VIEW and INSERT on the calendar
        // provider's content uris.
        phone.start().phone("{phone: 'install', package: 'org.example.calendar'}");
        assertTrue(phone.call("addToCalendar", "{title: 'Legs', begin: 1767600000000, end: 1767602700000, rrule: 'FREQ=WEEKLY'}").get(0).getBoolean("success"));
        Intent insert = shadowOf(phone.context).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Legs", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1767602700000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("FREQ=WEEKLY", insert.getStringExtra(CalendarContract.Events.RRULE));

        phone.call("addToCalendar", "{title: 'Legs', begin: 1767600000000, end: 1767602700000, rrule: ''}");
        // An empty rrule leaves the RRULE extra out of the insert intent.
        assertFalse(shadowOf(phone.context).getNextStartedActivity().hasExtra(CalendarContract.Events.RRULE));
    }

    @Test
    public void addToCalendarRejectsWithoutBeginAndEndOrWithoutACalendarApp() throws Exception {
        phone.start();
        assertEquals("begin and end are required", phone.call("addToCalendar", "{begin: 1767600000000}").get(0).getJSONObject("error").getString("message"));
        // start() registers the preferred calendar package with no intent filters, so nothing
        // handles the insert here.
        assertEquals(phone.context.getString(R.string.noCalendarApp),
                phone.call("addToCalendar", "{begin: 1767600000000, end: 1767602700000}").get(0).getJSONObject("error").getString("message"));
    }

    @Test
    public void openCalendarAppPrefersGoogleCalendarThenAnyCalendarApp() throws Exception {
        phone.start().phone("{phone: 'install', package: 'org.example.calendar'}");
        phone.phone("{phone: 'install', package: 'com.google.android.calendar'}");
        // With both apps installed, the view intent is aimed at the preferred package and at the
        // time uri for the at value.
        assertTrue(phone.call("openCalendarApp", "{at: 1767600000000}").get(0).getBoolean("success"));
        Intent google = shadowOf(phone.context).getNextStartedActivity();
        assertEquals("com.google.android.calendar", google.getPackage());
        assertEquals("content://com.android.calendar/time/1767600000000", google.getDataString());

        phone.phone("{phone: 'uninstall', package: 'com.google.android.calendar'}");
        phone.call("openCalendarApp", "{at: 1767600000000}");
        // After that package is uninstalled, the intent has no package and any calendar app may
        // take it.
        assertNull(shadowOf(phone.context).getNextStartedActivity().getPackage());

        phone.phone("{phone: 'uninstall', package: 'org.example.calendar'}");
        // With no calendar app left, the call is rejected with the noCalendarApp text; here no at
        // value is given.
        assertEquals(phone.context.getString(R.string.noCalendarApp),
                phone.call("openCalendarApp", "{}").get(0).getJSONObject("error").getString("message"));
    }
}
