/*
 * Runs the app end to end inside Robolectric. It launches the game activity, then makes the Unity
 * scripts' calls for the push token and topic subscription, running each service Robolectric
 * recorded by hand. It then pauses the game and starts the background client against a local
 * GameServer. Log output, the push token, the subscribe result, the launch mode and every posted
 * notification with its action titles go to standard output.
 */
package com.dradero.tbsgame;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.dradero.tbsgame.activities.TBSGameActivity;
import com.dradero.tbsgame.background_client.BackgroundClientService;
import com.dradero.tbsgame.notifications.Notifications;
import com.dradero.tbsgame.services.RegistrationIntentService;
import com.dradero.tbsgame.unity.BackgroundToUnityReceiver;
import com.dradero.tbsgame.unity.UnityEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Android and the game's Unity scripts would, against the game's
 * server stand-in, and prints what comes back. Run it with mvn -B test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        // Any MediaPlayer data source gets 1000 ms of media with no preparation delay, so
        // MediaPlayer use under Robolectric finds media info.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        String loginToken = "example-player";
        // Port 0 makes the server take a free port, and only this one token is accepted at login.
        GameServer server = new GameServer(0, Collections.singleton(loginToken));

        // Android launches the launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<TBSGameActivity> game = Robolectric.buildActivity(TBSGameActivity.class, launch).setup();

        // The game's scripts.
        new BackgroundToUnityReceiver(token -> System.out.println("push token: " + token)).registerReceiver();
        // fetchInstanceId only asks for RegistrationIntentService to start; the next line builds
        // that service from the intent Robolectric recorded and runs it.
        UnityEndpoint.fetchInstanceId();
        Robolectric.buildIntentService(RegistrationIntentService.class,
            shadowOf(app).getNextStartedService()).create().handleIntent();
        // Delivers main-looper work left by the registration, such as the broadcast that carries
        // the token to the receiver above.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the callback, which may run on another thread, set a flag that
        // Await polls.
        final boolean[] subscribed = {false};
        UnityEndpoint.subscribeToTopic("searching_for_opponent", e -> {
            System.out.println("subscribe result: " + e);
            subscribed[0] = true;
        });
        Await.until(() -> subscribed[0]);
        System.out.println("launch mode: " + UnityEndpoint.getLaunchMode());

        // Pausing marks the app as in the background, as ActivitiesTest checks, before the client
        // starts.
        game.pause();
        UnityEndpoint.startBackgroundClient("127.0.0.1", server.getPort(), loginToken);
        ServiceController<BackgroundClientService> client = Robolectric.buildService(
            BackgroundClientService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(Notifications.manager(app));
        // Notifications are posted from the client's network thread, so the looper runs until at
        // least one appears.
        Await.until(() -> !notifications.getAllNotifications().isEmpty());

        for (Notification n : notifications.getAllNotifications()) {
            System.out.print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Action titles follow the text in brackets, giving, for example, a line ending in
            // [Leave queue].
            for (Notification.Action action : n.actions) System.out.print(" [" + action.title + "]");
            System.out.println();
        }
        client.destroy();
        server.close();
    }
}
