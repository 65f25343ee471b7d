package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: holds only the activity that the game's scripts
 * run in.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
