/*
 * Shows a time picker opened at the current hour and minute and passes the chosen time, as an
 * IntHHMM, to the hosting LaunchMuteForDialogActivity; cancelling finishes that activity.
 */
package com.dradero.tbsgame.notifications;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.dradero.tbsgame.data.IntHHMM;

import java.util.Calendar;

/** Second step of "Specific time": picks the time of day, starting at now. **/
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY is 0-23 whatever the display style; the last argument only picks how the
        // dialog shows it, so 21 appears as 9 PM when it is false.
        return new TimePickerDialog(getActivity(), this,
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().finish();
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        ((LaunchMuteForDialogActivity) getActivity()).onTimeSet(new IntHHMM(hour, minute));
    }
}
