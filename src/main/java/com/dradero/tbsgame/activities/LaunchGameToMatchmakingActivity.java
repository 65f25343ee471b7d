/*
 * A pass-through activity: it marks the next launch as matchmaking in Prefs, starts
 * TBSGameActivity, and finishes itself at once.
 */
package com.dradero.tbsgame.activities;

import android.app.Activity;
import android.content.Intent;

import com.dradero.tbsgame.Prefs;

public class LaunchGameToMatchmakingActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, TBSGameActivity.class);

        Prefs.setLaunchMode(this, Prefs.LAUNCH_MODE_MATCHMAKING);
        startActivity(intent);
        finish();
    }
}
