/*
 * Unlike the real GcmPubSub, nothing is sent over the network; subscribe only records token plus
 * topic in memory and ignores extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for Google Cloud Messaging's topic subscriptions: checks the token and topic, and keeps
 * the subscriptions of this app.
 */
public class GcmPubSub {
    static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]{1,900}");
    static GcmPubSub instance;

    final Set<String> subscriptions = new HashSet<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) instance = new GcmPubSub();
        return instance;
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        check(token, topic);
        synchronized (subscriptions) { subscriptions.add(token + topic); }
    }

    public void unsubscribe(String token, String topic) throws IOException {
        check(token, topic);
        synchronized (subscriptions) { subscriptions.remove(token + topic); }
    }

    static void check(String token, String topic) {
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("Invalid token: " + token);
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
    }
}
