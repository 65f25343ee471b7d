/*
 * Carries the instance ID token from RegistrationIntentService to Unity. The service broadcasts an
 * intent built by instanceIdReceivedIntent. This receiver is registered on Unity's current
 * activity and checks the ID against the stored token before passing it to the callback.
 * registerReceiver must have been called before the broadcast arrives, or the callback never runs.
 */
package com.dradero.tbsgame.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.dradero.tbsgame.errors.InstanceIDTokenNotAvailableException;
import com.dradero.tbsgame.fns.Act1;
import com.dradero.tbsgame.services.RegistrationIntentService;
import com.unity3d.player.UnityPlayer;

public class BackgroundToUnityReceiver extends BroadcastReceiver {
  public static final String TAG = "TBSGameB2UReceiver";
  public static final String INTENT_ACTION = "com.dradero.tbsgame.ToUnity";
  public static final String INTENT_KEY_KIND = "intent-kind";
  public static final String INTENT_KEY_INSTANCE_ID = "instance-id";
  /**
   * This is the default when the kind extra is absent, and onReceive treats it as an error.
   */
  public static final int INTENT_KIND_NO_INTENT_KIND_RECEIVED = -1;
  public static final int INTENT_KIND_INSTANCE_ID_RECEIVED = 0;

  /**
   * Called from onReceive with each instance ID that matches the stored token.
   */
  final Act1<String> onInstanceIdReceive;

  public BackgroundToUnityReceiver(Act1<String> onInstanceIdReceive) {
    this.onInstanceIdReceive = onInstanceIdReceive;
  }

  public void registerReceiver() {
    Activity currentActivity = UnityPlayer.currentActivity;
    currentActivity.registerReceiver(this, new IntentFilter(INTENT_ACTION));
    Log.d(TAG, "Receiver registered");
  }

  public void unregisterReceiver() {
    Activity currentActivity = UnityPlayer.currentActivity;
    currentActivity.unregisterReceiver(this);
    Log.d(TAG, "Receiver unregistered");
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Received intent");
    Bundle bundle = intent.getExtras();
    // Kinds other than these two values fall through the switch and are ignored.
    switch (bundle.getInt(INTENT_KEY_KIND, INTENT_KIND_NO_INTENT_KIND_RECEIVED)) {
      case INTENT_KIND_NO_INTENT_KIND_RECEIVED:
        throw new RuntimeException("No intent kind set!");
      case INTENT_KIND_INSTANCE_ID_RECEIVED:
        // yay, got instance id
        String instanceId = bundle.getString(INTENT_KEY_INSTANCE_ID);
        if (instanceId == null) {
          throw new RuntimeException(
            "Intent extra " + INTENT_KEY_INSTANCE_ID + " is not set!"
          );
        }
        // A broadcast whose ID differs from the saved preference, or that arrives when no token is
        // saved, is dropped without calling the callback.
        if (!isStoredInstanceId(context, instanceId)) {
          Log.w(TAG, "Instance ID does not match the stored token, ignoring");
          break;
        }
        Log.d(TAG, "Instance ID received");
        onInstanceIdReceive.run(instanceId);
        Log.d(TAG, "Instance ID passed to Unity");
        break;
    }
  }

  /**
   * A missing stored token counts as a mismatch rather than an error.
   */
  private static boolean isStoredInstanceId(Context context, String instanceId) {
    try {
      return instanceId.equals(RegistrationIntentService.getInstanceIDToken(context));
    }
    catch (InstanceIDTokenNotAvailableException e) {
      return false;
    }
  }

  /**
   * Builds the intent that onReceive expects: this action, kind 0 and the ID extra.
   */
  public static Intent instanceIdReceivedIntent(String instanceId) {
    return new Intent(INTENT_ACTION)
      .putExtra(INTENT_KEY_KIND, INTENT_KIND_INSTANCE_ID_RECEIVED)
      .putExtra(INTENT_KEY_INSTANCE_ID, instanceId);
  }
}
