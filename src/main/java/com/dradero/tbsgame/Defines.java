/*
 * Holds one public string constant, GCM_SENDER_ID, for use elsewhere in the app.
 */
package com.dradero.tbsgame;

public class Defines {
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
