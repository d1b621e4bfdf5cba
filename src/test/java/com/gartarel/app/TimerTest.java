/*
 * Tests the ongoing timer notification 1002 that showTimer posts and hideTimer removes. It checks
 * its channel, texts, clock and buttons, and the timerButton events that presses on its buttons
 * send to the web page.
 */
package com.gartarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.gartarel.phone.Phone;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Of the four button entries, only the two with both an action and a label become buttons; the
     * label-only object and the number 7 are skipped.
     */
    private static final String TIMER = "{title: 'Rest', body: 'Squat', clock: 'down', at: 4102444800000, key: 'squat-2',"
            + " buttons: [{action: 'skip', label: 'Skip'}, {label: 'no action'}, 7, {action: 'add30', label: '+30 s'}]}";

    private final Phone phone = new Phone();

    private Notification timer() {
        return shadowOf(phone.notifications()).getNotification(1002);
    }

    @Test
    public void showTimerPostsTheOngoingNotificationWithTheReadableButtonsInOrder() throws Exception {
        phone.start().call("showTimer", TIMER);
        Notification timer = timer();
        assertEquals("training_timer", timer.getChannelId());
        assertEquals("Rest", timer.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Squat", timer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((timer.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The skipped entries leave two actions, kept in their given order.
        assertEquals(2, timer.actions.length);
        assertEquals("Skip", timer.actions[0].title.toString());
        assertEquals("+30 s", timer.actions[1].title.toString());
    }

    @Test
    public void hideTimerRemovesIt() throws Exception {
        phone.start().call("showTimer", TIMER);
        phone.call("hideTimer", "{}");
        assertNull(timer());
    }

    @Test
    public void eachButtonReachesTheWebAsATimerButtonEventWithItsOwnAction() throws Exception {
        phone.start().call("addListener", "{eventName: 'timerButton'}");
        phone.call("showTimer", TIMER);
        // Button indexes count only the kept buttons, so index 1 is +30 s; pressing it first shows
        // that each press carries its own action.
        List<JSONObject> second = phone.phone("{phone: 'press', notification: 1002, button: 1}");
        List<JSONObject> first = phone.phone("{phone: 'press', notification: 1002, button: 0}");
        assertEquals("{\"action\":\"add30\",\"key\":\"squat-2\"}", second.get(0).getJSONObject("data").toString());
        assertEquals("{\"action\":\"skip\",\"key\":\"squat-2\"}", first.get(0).getJSONObject("data").toString());
        assertTrue(second.get(0).getBoolean("save"));
    }

    @Test
    public void withTheAppClosedAPressOnlyRemovesTheTimer() throws Exception {
        phone.start().phone("{phone: 'close'}");
        // With the activity destroyed, the notification is posted directly, with a Skip button.
        TrainingNotification.show(phone.context, "Rest", "", "up", 0, "squat-2",
                Collections.singletonList(new TrainingNotification.Button("skip", "Skip")));
        // No message reaches the web page, yet the press still removes the notification.
        assertTrue(phone.phone("{phone: 'press', notification: 1002, button: 'Skip'}").isEmpty());
        assertNull(timer());
    }

    @Test
    public void theClockCountsUpDownOrIsNotShown() throws Exception {
        // A clock of up shows a chronometer counting up from at, which is used as the
        // notification's when.
        phone.start().call("showTimer", "{clock: 'up', at: 1000}");
        assertTrue(timer().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertFalse(timer().extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(1000, timer().when);

        phone.call("showTimer", "{clock: 'down', at: 2000}");
        assertTrue(timer().extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(2000, timer().when);

        // Any other clock value, such as lap, shows neither a chronometer nor the time.
        phone.call("showTimer", "{clock: 'lap', at: 3000}");
        assertFalse(timer().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertFalse(timer().extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
    }

    @Test
    public void nothingIsPostedWhileNotificationsAreOff() throws Exception {
        phone.start().phone("{phone: 'notifications', on: false}");
        // The call still succeeds, though nothing is posted.
        assertTrue(phone.call("showTimer", TIMER).get(0).getBoolean("success"));
        assertNull(timer());
    }
}
