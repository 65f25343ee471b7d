/*
 * Checks how GameGCMListenerService turns pushed messages into the challenger notification. State
 * waiting posts it with sound and a Mute sounds action, or silently with Unmute sounds while a
 * mute is in force. State empty removes it, and nothing is posted for another topic or while the
 * app is in the foreground.
 */
package com.dradero.tbsgame.services;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.dradero.tbsgame.Prefs;
import com.dradero.tbsgame.notifications.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameGCMListenerServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowNotificationManager notifications = shadowOf(Notifications.manager(app));

    /** Does GCM's part: starts the listener with a message. **/
    void deliver(String from, String state) {
        // from names the topic and state is the payload; GcmListenerService passes from on its own
        // and the other extras as data.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("from", from).putExtra("state", state);
        Robolectric.buildService(GameGCMListenerService.class, message).create().startCommand(0, 1);
    }

    Notification challenger() {
        return notifications.getNotification(Notifications.ID_OTHER_SEARCHING_FOR_OPPONENT);
    }

    @Test
    public void challengerNotificationFollowsStateAndMute() {
        deliver("/topics/searching_for_opponent", "waiting");
        assertEquals("A challenger has appeared!", challenger().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Mute sounds", challenger().actions[0].title.toString());
        assertNotNull(challenger().sound);

        // A mute one minute ahead makes the next waiting message post silently with the Unmute
        // sounds action.
        Prefs.setNotificationMutedUntil(app, System.currentTimeMillis() + 60_000);
        deliver("/topics/searching_for_opponent", "waiting");
        assertEquals("Unmute sounds", challenger().actions[0].title.toString());
        assertNull(challenger().sound);

        deliver("/topics/searching_for_opponent", "empty");
        assertNull(challenger());
    }

    @Test
    public void nothingIsPostedWhileInFrontOrFromAnotherSender() {
        deliver("/topics/another_topic", "waiting");
        assertNull(challenger());

        // The mark is set by hand, since this test runs no game activity.
        Prefs.setIsInForeground(app, true);
        deliver("/topics/searching_for_opponent", "waiting");
        assertNull(challenger());
    }
}
