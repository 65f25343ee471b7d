/*
 * When the instance ID token is refreshed, starts RegistrationIntentService so a new token is
 * fetched, stored and broadcast.
 */
package com.dradero.tbsgame.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GameInstanceIDListenerService extends InstanceIDListenerService {
  private static final String TAG = "GameInstanceIDLS";

  @Override
  public void onTokenRefresh() {
    startService(new Intent(this, RegistrationIntentService.class));
  }
}
