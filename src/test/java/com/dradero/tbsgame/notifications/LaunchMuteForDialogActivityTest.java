/*
 * Starts LaunchMuteForDialogActivity the way its notification actions do and checks what ends up
 * in Prefs. A preset entry stores now plus its duration and removes the challenger notification,
 * and Cancel stores nothing. Specific time stores the picked date and time, also across a
 * rotation, and the unmute action clears the mute and reposts the challenger.
 */
package com.dradero.tbsgame.notifications;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.dradero.tbsgame.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchMuteForDialogActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowNotificationManager notifications = shadowOf(Notifications.manager(app));

    /** Starts the activity as a notification action does, and clicks an entry of the mute dialog. **/
    ActivityController<LaunchMuteForDialogActivity> chooseMuteEntry(String title) {
        ActivityController<LaunchMuteForDialogActivity> activity = Robolectric.buildActivity(LaunchMuteForDialogActivity.class,
            LaunchMuteForDialogActivity.launchMuteForDialog(app, null)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int idx = 0; idx < items.length; idx++) {
            // Entries are matched by their visible title; if none matches, nothing is clicked and
            // the caller's assertions fail later.
            if (items[idx].toString().equals(title)) shadowOf(dialog).clickOnItem(idx);
        }
        // Runs whatever the click queued on the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void presetMutesForItsDuration() {
        // Posting the challenger first lets the last check show that muting removes it.
        Notifications.notInQueueShowOtherIsSearching(app);
        long before = System.currentTimeMillis();
        LaunchMuteForDialogActivity activity = chooseMuteEntry("1 hour").get();

        long mutedUntil = Prefs.getNotificationMutedUntil(app);
        // The stored time must lie between the clock read before the click and the clock read
        // after it, each plus 3 600 000 ms, which bounds it without a fixed clock.
        assertTrue(mutedUntil >= before + 3600_000 && mutedUntil <= System.currentTimeMillis() + 3600_000);
        assertTrue(activity.isFinishing());
        assertEquals("Notification sounds muted.", ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotification(Notifications.ID_OTHER_SEARCHING_FOR_OPPONENT));
    }

    @Test
    public void cancelStoresNothing() {
        LaunchMuteForDialogActivity activity = chooseMuteEntry("Cancel").get();
        assertEquals(0, Prefs.getNotificationMutedUntil(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void specificTimeMutesUntilPickedDateAndTime() {
        muteUntilSpecificTime(false);
    }

    @Test
    public void specificTimeSurvivesRotationWhileTimeIsPicked() {
        muteUntilSpecificTime(true);
    }

    void muteUntilSpecificTime(boolean rotateBeforeTime) {
        ActivityController<LaunchMuteForDialogActivity> activity = chooseMuteEntry("Specific time");
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH is 2, the 0-11 month the picker and IntDate share, so the stored month
        // compares directly with Calendar.MARCH.
        datePicker.updateDate(2031, Calendar.MARCH, 14);
        datePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate rebuilds the activity as a rotation does. The date picked before must survive,
        // and the time picker is found again by its fragment tag in the new activity.
        if (rotateBeforeTime) activity.recreate();
        TimePickerDialog timePicker = (TimePickerDialog) ((DialogFragment) activity.get().getSupportFragmentManager()
            .findFragmentByTag("mute-for-dialog-time-picker")).getDialog();
        // These values stand for 21:05 whatever style the dialog displays.
        timePicker.updateTime(21, 5);
        timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Calendar mutedUntil = Calendar.getInstance();
        mutedUntil.setTimeInMillis(Prefs.getNotificationMutedUntil(app));
        assertEquals(2031, mutedUntil.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, mutedUntil.get(Calendar.MONTH));
        assertEquals(14, mutedUntil.get(Calendar.DAY_OF_MONTH));
        assertEquals(21, mutedUntil.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, mutedUntil.get(Calendar.MINUTE));
    }

    @Test
    public void unmuteClearsMuteAndOffersMuteAgain() {
        // A mute one minute ahead is in force, so the unmute path has something to clear.
        Prefs.setNotificationMutedUntil(app, System.currentTimeMillis() + 60_000);
        LaunchMuteForDialogActivity activity = Robolectric.buildActivity(LaunchMuteForDialogActivity.class,
            LaunchMuteForDialogActivity.launchMuteForDialog(app, LaunchMuteForDialogActivity.ACTION_UNMUTE)).setup().get();

        assertEquals(0, Prefs.getNotificationMutedUntil(app));
        assertTrue(activity.isFinishing());
        assertEquals("Notification sounds unmuted.", ShadowToast.getTextOfLatestToast());
        Notification challenger = notifications.getNotification(Notifications.ID_OTHER_SEARCHING_FOR_OPPONENT);
        // After unmuting, the reposted challenger offers Mute sounds again.
        assertEquals("Mute sounds", challenger.actions[0].title.toString());
    }
}
