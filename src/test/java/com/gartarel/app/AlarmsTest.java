/*
 * Tests the alarm side of the plugin through the Phone harness. setAlarms schedules the next
 * future alarms on AlarmManager. A fired alarm posts ring notification 1001 on a channel named
 * after its sound, unless the activity is on screen. askForExactAlarmsOnce asks at most once. Each
 * test starts the phone, runs web calls and phone steps in order, and then reads Robolectric's
 * shadows of the services.
 */
package com.gartarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;

import com.gartarel.phone.Phone;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * A trigger time far beyond the test's clock, so the plugin treats it as future; adding 1 to 5
     * gives distinct times whose order can be checked.
     */
    private static final long FUTURE = 4102444800000L;

    private final Phone phone = new Phone();

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return shadowOf(phone.context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Notification 1001 is the ring; this gives null when nothing rings.
     */
    private Notification ring() {
        return shadowOf(phone.notifications()).getNotification(1001);
    }

    /** Schedules one alarm with the sound, sends the app to the background and fires it. */
    private void fire(String sound) throws Exception {
        // The app goes to the background before the alarm fires, because a ring is dropped while
        // the activity is on screen.
        phone.call("setAlarms", "{sound: '" + sound + "', alarms: [{at: " + FUTURE + "}]}");
        phone.phone("{phone: 'background'}");
        phone.phone("{phone: 'fire'}");
    }

    @Test
    public void setAlarmsReplacesTheAlarmsWithTheFirstFourFutureOnes() throws Exception {
        phone.start().phone("{phone: 'exactAlarms', allowed: true}");
        phone.call("setAlarms", "{alarms: [{at: 1000}, {at: " + FUTURE + "}]}");
        // Of the seven entries, 1000 is past and 'soon' is not a number, which leaves FUTURE+1 to
        // FUTURE+5. Only the first four are kept, so FUTURE+5 and the alarm from the first call
        // are both absent.
        phone.call("setAlarms", "{sound: 'bell', alarms: [{at: 1000, title: 'past'}, {at: " + (FUTURE + 1) + ", title: 'Rest over', body: 'Squat'},"
                + " {at: 'soon'}, {at: " + (FUTURE + 2) + "}, {at: " + (FUTURE + 3) + "}, {at: " + (FUTURE + 4) + "}, {at: " + (FUTURE + 5) + "}]}");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled();
        assertEquals(4, alarms.size());
        assertEquals(FUTURE + 1, alarms.get(0).triggerAtTime);
        assertEquals(FUTURE + 4, alarms.get(3).triggerAtTime);
        assertNotNull(alarms.get(0).getAlarmClockInfo());
        // The PendingIntent's saved intent carries the alarm's title and body, and the shared
        // sound, as extras for the receiver.
        Intent ring = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals("Rest over", ring.getStringExtra("title"));
        assertEquals("Squat", ring.getStringExtra("body"));
        assertEquals("bell", ring.getStringExtra("sound"));
    }

    @Test
    public void withoutExactAlarmsTheAlarmsAreInexact() throws Exception {
        phone.start().phone("{phone: 'exactAlarms', allowed: false}");
        phone.call("setAlarms", "{alarms: [{at: " + FUTURE + "}]}");
        // Without the exact-alarm permission no AlarmClockInfo is attached, so the alarm was not
        // set as an alarm clock.
        assertNull(scheduled().get(0).getAlarmClockInfo());
    }

    @Test
    public void aFiredAlarmRingsOnItsSoundsChannelAndStopRemovesIt() throws Exception {
        phone.start();
        fire("marimba");
        // The channel id is timer_ followed by the sound name.
        assertEquals("timer_marimba", ring().getChannelId());
        assertEquals("Time is up", ring().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stop", ring().actions[0].title.toString());

        phone.phone("{phone: 'press', notification: 1001, button: 'Stop'}");
        assertNull(ring());
    }

    @Test
    public void eachSoundHasOneChannelAndTheOthersAreDeleted() throws Exception {
        phone.start();
        fire("bell");
        assertNotNull(phone.notifications().getNotificationChannel("timer_bell").getSound());
        // Firing with the sound none deletes timer_bell and creates timer_none, a channel without
        // a sound.
        fire("none");
        assertNull(phone.notifications().getNotificationChannel("timer_bell"));
        assertNull(phone.notifications().getNotificationChannel("timer_none").getSound());
        // An unknown sound falls back to the chime channel, and the count of one shows that each
        // ring leaves only its own channel.
        fire("whistle");
        assertEquals("timer_chime", ring().getChannelId());
        assertEquals(1, phone.notifications().getNotificationChannels().size());
    }

    @Test
    public void aRingIsDroppedWhileTheAppIsOnScreen() throws Exception {
        phone.start().call("setAlarms", "{alarms: [{at: " + FUTURE + "}]}");
        // start() leaves the activity resumed, so this first ring is dropped.
        phone.phone("{phone: 'fire'}");
        assertNull(ring());
        fire("bell");
        // Button 0 is Stop. The next alarm then fires after the app returns to the foreground, and
        // it is dropped too.
        phone.phone("{phone: 'press', notification: 1001, button: 0}");
        phone.call("setAlarms", "{alarms: [{at: " + FUTURE + "}]}");
        phone.phone("{phone: 'foreground'}");
        phone.phone("{phone: 'fire'}");
        assertNull(ring());
    }

    @Test
    public void withNotificationsOffTheAlarmRingsAndVibratesWithoutANotification() throws Exception {
        phone.start().phone("{phone: 'notifications', on: false}");
        // Clears the changes gathered so far, so the next changes() lists only what this ring
        // does.
        phone.changes();
        fire("boxing");
        assertNull(ring());
        // The sound still plays through the media player, which the harness reports by the sound's
        // resource name.
        assertTrue(phone.changes().contains("sound timer_boxing"));
        assertTrue(shadowOf(phone.context.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void setLanguageChoosesHebrewOrEnglishForTheNativeTexts() throws Exception {
        phone.start().call("setLanguage", "{language: 'he'}");
        fire("bell");
        String english = phone.context.getString(R.string.alarmStop);
        String hebrew = ring().actions[0].title.toString();
        assertNotEquals(english, hebrew);
        // AppLanguage.text gives the Hebrew string that the ring's Stop button shows, and the
        // channel name is translated too.
        assertEquals(AppLanguage.text(phone.context, R.string.alarmStop), hebrew);
        assertNotEquals(phone.context.getString(R.string.alarmChannelName), phone.notifications().getNotificationChannel("timer_bell").getName());

        phone.call("setLanguage", "{language: 'fr'}");
        fire("bell");
        assertEquals(english, ring().actions[0].title.toString());
    }

    @Test
    public void theExactAlarmDialogShowsOnceAndAllowOpensTheSettings() throws Exception {
        phone.start().phone("{phone: 'exactAlarms', allowed: false}");
        // With exact alarms off, the call gets no reply until the dialog is answered.
        assertTrue(phone.call("askForExactAlarmsOnce", "{}").isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ring right on time?", shadowOf(dialog).getTitle().toString());

        List<JSONObject> replies = phone.phone("{phone: 'dialog', answer: 'allow'}");
        // Allow only opens the system settings, so the call still resolves with granted false.
        assertFalse(replies.get(0).getJSONObject("data").getBoolean("granted"));
        Intent settings = shadowOf(phone.context).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:com.gartarel.app", settings.getDataString());

        // A second call resolves at once with granted false, and the latest dialog is still the
        // first one, so none was shown again.
        assertFalse(phone.call("askForExactAlarmsOnce", "{}").get(0).getJSONObject("data").getBoolean("granted"));
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notNowResolvesNotGrantedAndAllowedResolvesGrantedWithoutADialog() throws Exception {
        phone.start().phone("{phone: 'exactAlarms', allowed: false}");
        phone.call("askForExactAlarmsOnce", "{}");
        assertFalse(phone.phone("{phone: 'dialog', answer: 'later'}").get(0).getJSONObject("data").getBoolean("granted"));
        assertNull(shadowOf(phone.context).getNextStartedActivity());

        phone.phone("{phone: 'exactAlarms', allowed: true}");
        // Once exact alarms are allowed, the call resolves granted true at once, with no dialog.
        assertTrue(phone.call("askForExactAlarmsOnce", "{}").get(0).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void dismissingTheDialogResolvesNotGranted() throws Exception {
        phone.start().phone("{phone: 'exactAlarms', allowed: false}");
        phone.call("askForExactAlarmsOnce", "{}");
        assertFalse(phone.phone("{phone: 'dialog', answer: 'dismiss'}").get(0).getJSONObject("data").getBoolean("granted"));
    }
}
