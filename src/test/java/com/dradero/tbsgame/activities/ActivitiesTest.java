/*
 * Checks two activity behaviours. Setting up the game activity must stop BackgroundClientService
 * and mark the app as in the foreground, and pausing must clear that mark. The matchmaking
 * launcher must store its launch mode, start the game activity and finish itself.
 */
package com.dradero.tbsgame.activities;

import android.app.Application;
import android.content.Intent;

import com.dradero.tbsgame.Prefs;
import com.dradero.tbsgame.background_client.BackgroundClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gameResumeStopsBackgroundClientAndTracksForeground() {
        ActivityController<TBSGameActivity> game = Robolectric.buildActivity(TBSGameActivity.class).setup();

        // Robolectric records stopService calls in order; the first one after setup must name
        // BackgroundClientService.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(BackgroundClientService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(Prefs.getIsInForeground(app));

        game.pause();
        assertFalse(Prefs.getIsInForeground(app));
    }

    @Test
    public void launchToMatchmakingStoresModeAndStartsGame() {
        LaunchGameToMatchmakingActivity launcher =
            Robolectric.buildActivity(LaunchGameToMatchmakingActivity.class).setup().get();

        assertEquals(Prefs.LAUNCH_MODE_MATCHMAKING, Prefs.getLaunchMode(app));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TBSGameActivity.class.getName(), started.getComponent().getClassName());
        // isFinishing becomes true only once the launcher has called finish.
        assertTrue(launcher.isFinishing());
    }
}
