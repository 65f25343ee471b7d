package com.dradero.tbsgame.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.dradero.tbsgame.Prefs;
import com.dradero.tbsgame.data.IntDate;
import com.dradero.tbsgame.data.IntHHMM;

import java.util.Calendar;

/** Hosts the mute/unmute dialogs launched from notification actions
 * and receives the results of the date and time pickers. **/
public class LaunchMuteForDialogActivity extends FragmentActivity {
    static final String TAG = "TBSGameLaunchMuteDialog";

    public static final String ACTION_UNMUTE = "com.dradero.tbsgame.notifications.LaunchMuteForDialogActivity.UNMUTE";

    IntDate setDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date picked before a rotation is kept for the restored time picker.
        if (savedInstanceState != null) setDate = (IntDate) savedInstanceState.getSerializable("setDate");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("setDate", setDate);
    }

    @Override
    protected void onStart() {
        // This runs on every start, not only on first creation, so the dialog is shown only when
        // no dialog of this activity is already showing or restored.
        super.onStart();
        String action = getIntent().getAction();
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onCreate, action="+action);
        if (ACTION_UNMUTE.equals(action)) {
            // Clearing the stored mute time makes the next notification play its sound and offer
            // "Mute" again.
            Prefs.clearNotificationMutedUntil(this);
            Toast.makeText(this, "Notification sounds unmuted.", Toast.LENGTH_SHORT).show();
            finish();
            // Re-posts the notification so its action switches from "Unmute" back to "Mute".
            Notifications.notInQueueShowOtherIsSearching(this);
        }
        else if (getSupportFragmentManager().getFragments().isEmpty())
            new MuteForDialog().show(getSupportFragmentManager(), "mute-for-dialog");
    }

    /**
     * unixEpochMs is an absolute time. Notifications stay silent while it is at or after the
     * current time.
     */
    public void muteUntil(long unixEpochMs) {
        Prefs.setNotificationMutedUntil(this, unixEpochMs);
        Toast.makeText(this, "Notification sounds muted.", Toast.LENGTH_SHORT).show();
        finish();
        // Removes the notification that still carries the old "Mute" action.
        Notifications.notInQueueHideOtherIsSearching(this);
    }

    /**
     * The first step of "Specific time": the date is kept until the time picker reports back.
     */
    public void onDateSet(IntDate date) {
        setDate = date;
        new TimePickerFragment().show(getSupportFragmentManager(), "mute-for-dialog-time-picker");
    }

    /**
     * Requires onDateSet to have run first; otherwise setDate is null.
     */
    public void onTimeSet(IntHHMM time) {
        // Starts from the current time, so seconds and milliseconds carry over from now.
        Calendar c = Calendar.getInstance();
        setDate.set(c);
        time.set(c);

        long epochMs = c.getTimeInMillis();
        muteUntil(epochMs);
    }

    public static Intent launchMuteForDialog(Context ctx, String action) {
        return new Intent(ctx, LaunchMuteForDialogActivity.class)
                .setAction(action)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
