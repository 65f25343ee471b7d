/*
 * Hour and minute pair that writes itself into a Calendar's HOUR_OF_DAY and MINUTE fields and
 * leaves every other field unchanged.
 */
package com.dradero.tbsgame.data;

import java.util.Calendar;

public class IntHHMM {
    public final int hour;
    public final int minute;

    public IntHHMM(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void set(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
    }
}
