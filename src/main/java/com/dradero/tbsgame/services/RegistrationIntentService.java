/*
 * Fetches a GCM instance ID token on the IntentService worker thread, saves it in the default
 * shared preferences and broadcasts it to BackgroundToUnityReceiver. getInstanceIDToken reads the
 * saved value back for other callers.
 */
package com.dradero.tbsgame.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.dradero.tbsgame.Defines;
import com.dradero.tbsgame.errors.InstanceIDTokenNotAvailableException;
import com.dradero.tbsgame.unity.BackgroundToUnityReceiver;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class RegistrationIntentService extends IntentService {
  private static final String TAG = "RegIntentService";
  public static final String SPKEY_INSTANCE_ID_TOKEN = "InstanceIDToken";

  public RegistrationIntentService() {
    super(TAG);
  }

  /**
   * Reads the token saved by onHandleIntent and throws when none has been saved yet, so callers
   * must handle the not-yet-registered case.
   */
  public static String getInstanceIDToken(Context context)
  throws InstanceIDTokenNotAvailableException {
    SharedPreferences sp =
      PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    String token = sp.getString(SPKEY_INSTANCE_ID_TOKEN, null);
    if (token == null) throw new InstanceIDTokenNotAvailableException();
    else return token;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SharedPreferences sharedPreferences =
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    String token;

    try {
      InstanceID instanceID = InstanceID.getInstance(this);
      token = instanceID.getToken(Defines.GCM_SENDER_ID, "GCM");

      Log.i(TAG, "GCM Registration Token received");

      // The token is saved before the broadcast because the receiver drops any ID that differs
      // from the stored one. apply updates the in-memory preferences at once, so the receiver's
      // check sees the new value.
      sharedPreferences.edit().putString(SPKEY_INSTANCE_ID_TOKEN, token).apply();

      // Notify Unity that the token is available.
      Log.d(TAG, "Sending broadcast");
      // setPackage keeps the broadcast inside this app.
      sendBroadcast(
        BackgroundToUnityReceiver.instanceIdReceivedIntent(token).setPackage(getPackageName())
      );
    }
    catch (Exception e) {
      // On any failure the error is only logged, so no broadcast is sent and the stored token
      // stays as it was.
      Log.d(TAG, "Failed to complete token refresh", e);
    }
  }
}
