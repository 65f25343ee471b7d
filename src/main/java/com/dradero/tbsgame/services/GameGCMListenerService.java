package com.dradero.tbsgame.services;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dradero.tbsgame.Prefs;
import com.dradero.tbsgame.background_client.BackgroundClientService;
import com.dradero.tbsgame.notifications.Notifications;

public class GameGCMListenerService extends GcmListenerService {
  private static final String TAG = "TBSGameGCM";

  /**
   * @param from Sender of the message (topic path for topic messages).
   * @param data Data bundle containing message data as key/value pairs.
   *             For Set of keys use data.keySet().
   */
  @Override
  public void onMessageReceived(String from, Bundle data) {
    Log.d(TAG, "From: " + from);
    for (String key : data.keySet()) {
      Log.d(TAG, key + "=" + data.get(key));
    }
    // Only messages from the searching_for_opponent topic act on notifications; messages from any
    // other sender are only logged.
    if ("/topics/searching_for_opponent".equals(from)) {
      String state = data.getString("state");
      // A message without "state" is logged and dropped, so the notification is left as it was.
      if (state == null) Log.e(TAG, "No key 'state' in message from " + from);
      else onDataReceived(this, state);
    }
  }

  /**
   * Can be called with any Context; state must not be null, because equals is called on it.
   */
  public static void onDataReceived(Context context, String state) {
    boolean selfInForeground = Prefs.getIsInForeground(context);
    boolean selfInBackground = BackgroundClientService.isRunning;
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG,
        "state=" + state +
          ", selfInForeground=" + selfInForeground +
          ", selfInBackground=" + selfInBackground
      );
    }

    // Only notify when neither the game nor the background client is running.
    if (!selfInForeground && !selfInBackground) {
      // "empty" hides the notification; any other value, including unknown ones, shows it.
      if (state.equals("empty")) Notifications.notInQueueHideOtherIsSearching(context);
      else Notifications.notInQueueShowOtherIsSearching(context);
    }
  }
}
