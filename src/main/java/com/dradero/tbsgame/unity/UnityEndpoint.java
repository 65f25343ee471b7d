/*
 * Static entry points called from Unity, each acting on UnityPlayer.currentActivity: requesting
 * the instance ID token, subscribing to and unsubscribing from GCM topics, reading and writing the
 * launch mode, and starting the background client service. Topic calls go through withPubSub,
 * which needs a token already saved by RegistrationIntentService. fetchInstanceId must therefore
 * have completed before a subscribe or unsubscribe can succeed.
 */
package com.dradero.tbsgame.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.dradero.tbsgame.Prefs;
import com.dradero.tbsgame.background_client.BackgroundClientService;
import com.dradero.tbsgame.data.BGClientData;
import com.dradero.tbsgame.errors.InstanceIDTokenNotAvailableException;
import com.dradero.tbsgame.fns.Act1;
import com.dradero.tbsgame.fns.Act2;
import com.dradero.tbsgame.services.RegistrationIntentService;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class UnityEndpoint {
  final static String TAG = "TBSGameUnityEndpoint";

  /**
   * GCM instance ID.
   *
   * Result will later be received on BroadcastReceivers
   * ({@link BackgroundToUnityReceiver}) with the {@link BackgroundToUnityReceiver#INTENT_ACTION}
   * action.
   */
  public static void fetchInstanceId() {
    // This only starts the service; the token arrives later as a broadcast, not as a return value.
    Activity currentActivity = UnityPlayer.currentActivity;
    currentActivity.startService(new Intent(currentActivity, RegistrationIntentService.class));
  }

  /**
   * A topic such as searching_for_opponent becomes /topics/searching_for_opponent, the sender
   * GameGCMListenerService matches on. The callback gets null on success or the exception on
   * failure.
   */
  public static void subscribeToTopic(final String topic, final Act1<Exception> callback) {
    withPubSub(UnityPlayer.currentActivity, new Act2<String, GcmPubSub>() {
      public void run(String token, GcmPubSub pubSub) {
        try {
          // The IOException is wrapped as unchecked, and withPubSub catches it and hands the
          // RuntimeException, with the IOException as its cause, to the callback.
          pubSub.subscribe(token, "/topics/" + topic, null);
        }
        catch (IOException e) { throw new RuntimeException(e); }
      }
    }, callback);
  }

  public static void unsubscribeFromTopic(final String topic, final Act1<Exception> callback) {
    withPubSub(UnityPlayer.currentActivity, new Act2<String, GcmPubSub>() {
      public void run(String token, GcmPubSub pubSub) {
        try {
          pubSub.unsubscribe(token, "/topics/" + topic);
        }
        catch (IOException e) { throw new RuntimeException(e); }
      }
    }, callback);
  }

  public static int getLaunchMode() {
    return Prefs.getLaunchMode(UnityPlayer.currentActivity);
  }

  public static void setLaunchMode(int launchMode) {
    Prefs.setLaunchMode(UnityPlayer.currentActivity, launchMode);
  }

  public static void startBackgroundClient(
    String serverHost, int serverPort, String token
  ) {
    Activity currentActivity = UnityPlayer.currentActivity;
    // The constructor takes host, token, port in that order, which differs from this method's
    // parameter order.
    BGClientData data = new BGClientData(serverHost, token, serverPort);
    Intent intent =
      BackgroundClientService.launchIntent(currentActivity, data);
    currentActivity.startService(intent);
  }

  /**
   * Runs the action on a new thread with the stored instance ID token and calls the
   * callback on the UI thread with the resulting exception, or null on success.
   */
  static void withPubSub(final Activity activity, final Act2<String, GcmPubSub> act,
                         final Act1<Exception> callback) {
    final String token;
    // Without a saved token, the callback runs at once on the calling thread rather than the UI
    // thread, and no thread is started.
    try { token = RegistrationIntentService.getInstanceIDToken(activity); }
    catch (InstanceIDTokenNotAvailableException e) {
      callback.run(e);
      return;
    }

    final GcmPubSub pubSub = GcmPubSub.getInstance(activity);

    new Thread(new Runnable() {
      @Override public void run() {
        // A one-element array lets the inner UI Runnable read the exception set on this thread,
        // since captured locals must be final.
        final Exception[] err = new Exception[] { null };
        Log.d("UnityEndpointWithPubSub", "Running action");
        try { act.run(token, pubSub); }
        catch (Exception e) { err[0] = e; }
        Log.d("UnityEndpointWithPubSub", "Thread scheduling for ui");
        // On this path, the callback always runs on the UI thread after the action has finished.
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            Log.d("UnityEndpointWithPubSub", "UI action");
            callback.run(err[0]);
            Log.d("UnityEndpointWithPubSub", "Callback called");
            if (err[0] != null) Log.e("UnityEndpointWithPubSub", err[0].getMessage(), err[0]);
          }
        });
      }
    }).start();
  }
}
