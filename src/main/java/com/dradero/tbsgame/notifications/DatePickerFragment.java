/*
 * Shows a date picker opened at today's date and hands the chosen date, as an IntDate with a 0-11
 * month, to the hosting LaunchMuteForDialogActivity; cancelling finishes that activity.
 */
package com.dradero.tbsgame.notifications;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.dradero.tbsgame.data.IntDate;

import java.util.Calendar;

/** First step of "Specific time": picks the date, starting at today. **/
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is already 0-based, as DatePickerDialog expects, so no adjustment is
        // needed.
        return new DatePickerDialog(getActivity(), this,
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().finish();
    }

    /**
     * Only a LaunchMuteForDialogActivity host works here; any other host makes this cast throw
     * ClassCastException.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((LaunchMuteForDialogActivity) getActivity()).onDateSet(new IntDate(year, month, day));
    }
}
