/*
 * Shows a list of fixed mute durations and turns the chosen row into a call on the hosting
 * LaunchMuteForDialogActivity. A fixed duration is added to the current time and passed to
 * muteUntil. The exact-time row opens a DatePickerFragment instead. Cancel, Back and a tap outside
 * the dialog all just finish the activity, leaving the stored mute time unchanged.
 */
package com.dradero.tbsgame.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class MuteForDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * The array order is the on-screen order, and onClick indexes this array by the clicked
     * position, so titles and actions stay aligned; the negative durations mark the two special
     * rows.
     */
    private static final MuteForDialogEntry[] entries = new MuteForDialogEntry[] {
        new MuteForDialogEntry("10 minutes", 10*60),
        new MuteForDialogEntry("30 minutes", 30*60),
        new MuteForDialogEntry("1 hour", 60*60),
        new MuteForDialogEntry("2 hours", 2*60*60),
        new MuteForDialogEntry("1 day", 24*60*60),
        new MuteForDialogEntry("Specific time", MuteForDialogEntry.DURATION_PICK_EXACT),
        new MuteForDialogEntry("Cancel", MuteForDialogEntry.DURATION_CANCEL),
    };

    LaunchMuteForDialogActivity activity;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] titles = new String[entries.length];
        for (int idx = 0; idx < entries.length; idx++) {
            titles[idx] = entries[idx].title;
        }

        return new AlertDialog.Builder(getActivity())
        .setTitle("Mute notification sound for")
        .setItems(titles, this)
        .create();
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        // The cast means this dialog can only be attached to a LaunchMuteForDialogActivity; any
        // other host throws ClassCastException here.
        activity = (LaunchMuteForDialogActivity) _activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside the dialog leaves the mute setting unchanged, as Cancel does.
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int idxClicked) {
        MuteForDialogEntry entry = entries[idxClicked];

        if (entry.durationS == MuteForDialogEntry.DURATION_PICK_EXACT) {
            new DatePickerFragment().show(getFragmentManager(), "mute-for-dialog-pick-exact-date");
        }
        else if (entry.durationS == MuteForDialogEntry.DURATION_CANCEL) {
            activity.finish();
        }
        else {
            // durationS*1000 is computed in int before it is added to the long; for the largest
            // entry, 1 day, that is 86400*1000 = 86,400,000 ms, well within int range.
            long unixEpochMs = System.currentTimeMillis() + entry.durationS*1000;
            activity.muteUntil(unixEpochMs);
        }
    }
}
