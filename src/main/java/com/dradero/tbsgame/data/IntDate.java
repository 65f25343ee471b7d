package com.dradero.tbsgame.data;

import java.io.Serializable;
import java.util.Calendar;

public class IntDate implements Serializable {
    public final int year;
    /** 0-11, as Calendar.MONTH and the date picker count it. **/
    public final int month;
    public final int day;

    public IntDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Sets only the year, the month and the day of the month. The time of day keeps whatever c
     * already held.
     */
    public void set(Calendar c) {
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
    }
}
