/*
 * Tests the UnityEndpoint calls that the game's scripts make, with the game activity launched
 * before each test. runRegistration plays Android's part: it runs the recorded
 * RegistrationIntentService start and drains the main looper. Covered are the default launch mode,
 * fetching the token and delivering it to BackgroundToUnityReceiver, a token refresh that starts
 * registration again, and topic callbacks that get null on success or else the exception.
 */
package com.dradero.tbsgame.unity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dradero.tbsgame.Await;
import com.dradero.tbsgame.Prefs;
import com.dradero.tbsgame.activities.TBSGameActivity;
import com.dradero.tbsgame.errors.InstanceIDTokenNotAvailableException;
import com.dradero.tbsgame.services.GameInstanceIDListenerService;
import com.dradero.tbsgame.services.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityEndpointTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launchGame() {
        Robolectric.buildActivity(TBSGameActivity.class).setup();
    }

    /** Does Android's part: runs the RegistrationIntentService that was asked for. **/
    void runRegistration() {
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService takes the next recorded start in order, and it must be
        // RegistrationIntentService, so each caller also proves that a registration was requested.
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchModeReadsNormalUntilSet() {
        assertEquals(Prefs.LAUNCH_MODE_NORMAL, UnityEndpoint.getLaunchMode());
        UnityEndpoint.setLaunchMode(Prefs.LAUNCH_MODE_MANAGEMENT);
        assertEquals(Prefs.LAUNCH_MODE_MANAGEMENT, UnityEndpoint.getLaunchMode());
    }

    @Test
    public void fetchedTokenIsStoredAndReachesReceiver() throws Exception {
        final List<String> received = new ArrayList<>();
        new BackgroundToUnityReceiver(received::add).registerReceiver();

        UnityEndpoint.fetchInstanceId();
        runRegistration();

        String token = RegistrationIntentService.getInstanceIDToken(app);
        assertEquals(token, received.get(0));

        // A broadcast whose token differs from the stored one must not reach the callback, so the
        // list keeps its single entry.
        app.sendBroadcast(BackgroundToUnityReceiver.instanceIdReceivedIntent("not-the-stored-token"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void tokenRefreshRunsRegistrationAgain() {
        // Starting the listener service counts as a refresh and must lead to another
        // RegistrationIntentService start, which runRegistration asserts.
        Robolectric.buildService(GameInstanceIDListenerService.class,
            new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        runRegistration();
    }

    @Test
    public void topicCallbacksGetNullOrTheError() throws Exception {
        final List<Exception> results = new ArrayList<>();
        UnityEndpoint.subscribeToTopic("searching_for_opponent", results::add);
        // Before any token exists, subscribing fails with InstanceIDTokenNotAvailableException,
        // and it is checked with no wait.
        assertTrue(results.get(0) instanceof InstanceIDTokenNotAvailableException);

        UnityEndpoint.fetchInstanceId();
        runRegistration();
        results.clear();
        final List<Exception> badTopic = new ArrayList<>();
        UnityEndpoint.subscribeToTopic("searching_for_opponent", results::add);
        UnityEndpoint.unsubscribeFromTopic("searching_for_opponent", results::add);
        // A topic with spaces must reach the callback as IllegalArgumentException.
        UnityEndpoint.subscribeToTopic("no spaces allowed", badTopic::add);
        // Results arrive on other threads, so the looper runs until all three callbacks have come
        // in.
        Await.until(() -> results.size() == 2 && badTopic.size() == 1);
        assertNull(results.get(0));
        assertNull(results.get(1));
        assertTrue(badTopic.get(0) instanceof IllegalArgumentException);
    }
}
