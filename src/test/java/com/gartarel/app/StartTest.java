/*
 * Checks what launching and closing the activity do. Launching registers the GartaRel plugin,
 * removes a timer notification (1002) left from before, and sets the on-screen flag. Closing
 * clears the flag, the notification and TrainingNotification.listener.
 */
package com.gartarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gartarel.phone.Phone;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Phone phone = new Phone();

    @Test
    public void theAppStartsWithThePluginAndLetsGoOfItWhenClosed() throws Exception {
        // A timer notification left from an earlier run.
        TrainingNotification.show(phone.context, "Rest", "", "none", 0, "old", Collections.emptyList());
        assertNotNull(shadowOf(phone.notifications()).getNotification(1002));

        phone.start();
        assertNotNull(phone.bridge().getPlugin("GartaRel"));
        // Notification 1002 is gone once the activity starts, though this test never hid it.
        assertNull(shadowOf(phone.notifications()).getNotification(1002));
        assertTrue(MainActivity.isOnScreen());

        List<JSONObject> replies = phone.call("showTimer", "{title: 'Rest'}");
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).getBoolean("success"));
        // showTimer leaves a listener set on TrainingNotification, which the close step then
        // clears.
        assertNotNull(TrainingNotification.listener);

        phone.phone("{phone: 'close'}");
        assertNull(TrainingNotification.listener);
        assertNull(shadowOf(phone.notifications()).getNotification(1002));
        assertFalse(MainActivity.isOnScreen());
    }
}
