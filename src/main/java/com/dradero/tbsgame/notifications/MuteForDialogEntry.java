/*
 * One row of the mute menu: a title and a duration in seconds. The two negative constants mark the
 * exact-time and cancel rows rather than real durations.
 */
package com.dradero.tbsgame.notifications;

public class MuteForDialogEntry {
    public static final int DURATION_PICK_EXACT = -1;
    public static final int DURATION_CANCEL = -2;

    /** Title of entry. **/
    public final String title;
    /** In seconds. **/
    public final int durationS;

    public MuteForDialogEntry(String title, int durationS) {
        this.title = title;
        this.durationS = durationS;
    }
}
