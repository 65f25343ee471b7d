/*
 * The Unity game activity. While it is resumed it stops the background client service and sets the
 * foreground flag in Prefs, and it clears that flag on pause.
 */
package com.dradero.tbsgame.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dradero.tbsgame.Prefs;
import com.dradero.tbsgame.background_client.BackgroundClientService;
import com.unity3d.player.UnityPlayerNativeActivity;

public class TBSGameActivity extends UnityPlayerNativeActivity {
    static final String TAG = "TBSGameActivity";

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // Stopping the service before the Unity player resumes ends the background connection and
        // its notification once the game itself is visible.
        stopService(bgClientIntent(this));
        Prefs.setIsInForeground(this, true);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        Prefs.setIsInForeground(this, false);
    }

    public static Intent bgClientIntent(Context context) {
        return new Intent(context, BackgroundClientService.class);
    }

}
