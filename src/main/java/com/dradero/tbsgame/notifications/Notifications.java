/*
 * Builds and posts two notifications under fixed ids and manages a looping alert sound. ID 1 tells
 * a user who is not queued that someone else is searching, and offers a mute or unmute action
 * depending on the stored mute time. ID 2 is the ongoing in-queue notification. When an opponent
 * is found it becomes insistent, gains a launch action and starts a shared MediaPlayer, which
 * stopInQueueSound releases. Every notification starts from builder(), which sets the app icon,
 * the app-name title and a tap intent into matchmaking. Sounds and the app name are looked up by
 * resource name at runtime.
 */
package com.dradero.tbsgame.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dradero.tbsgame.Prefs;
import com.dradero.tbsgame.activities.LaunchGameToMatchmakingActivity;
import com.dradero.tbsgame.background_client.BackgroundClientService;

public class Notifications {
    static final String TAG = "TBSGameNotifications";

    public static final int ID_OTHER_SEARCHING_FOR_OPPONENT = 1;

    /** Looping sound played while an opponent is waiting in queue. **/
    static MediaPlayer inQueueOpponentFoundMP;

    public static void notInQueueShowOtherIsSearching(Context ctx) {
        Log.d(TAG, "notInQueueShowOtherIsSearching");
        // setOnlyAlertOnce keeps a re-post under the same id silent while the earlier one is still
        // shown, and setAutoCancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = builder(ctx)
        .setContentText("A challenger has appeared!")
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .setLights(Color.RED, 2000, 2000);

        // The user counts as muted while the stored time is at or after now, so any stored time
        // already in the past means sound plays and the Mute action is offered.
        boolean notificationMuted = Prefs.getNotificationMutedUntil(ctx) >= System.currentTimeMillis();
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "notificationMuted="+notificationMuted);

        // The action always offers the opposite of the current state, and the sound is attached
        // only in the unmuted branch.
        if (notificationMuted) {
            builder.addAction(
                android.R.drawable.ic_lock_silent_mode_off,
                "Unmute sounds",
                unmuteForDialogIntent(ctx)
            );
        }
        else {
            builder.addAction(
                android.R.drawable.ic_lock_silent_mode,
                "Mute sounds",
                muteForDialogIntent(ctx)
            ).setSound(audioUri(ctx,"opponent_found"));
        }
        // Posting under a fixed id replaces any earlier notification with that id instead of
        // stacking a new one.
        manager(ctx).notify(ID_OTHER_SEARCHING_FOR_OPPONENT, builder.build());
    }

    public static void notInQueueHideOtherIsSearching(Context ctx) {
        Log.d(TAG, "notInQueueHideOtherIsSearching");
        manager(ctx).cancel(ID_OTHER_SEARCHING_FOR_OPPONENT);
    }


    public static final int ID_YOU_SEARCHING_FOR_OPPONENT = 2;

    public static Notification inQueueNotification(Context ctx, boolean opponentFound) {
        NotificationCompat.Builder builder = builder(ctx)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentText(
            opponentFound
                ? "An opponent is waiting for you!"
                : "You are searching for an opponent.")
        .setOngoing(true)
        .addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Leave queue",
            cancelQueueIntent(ctx)
        );

        // Leave queue is always present, while Launch game is added only once an opponent has been
        // found.
        if (opponentFound) {
            builder.addAction(
                android.R.drawable.ic_media_play,
                "Launch game",
                launchGameIntent(ctx)
            );
        }

        Notification notification = builder.build();
        if (opponentFound) {
            // FLAG_INSISTENT makes the notification's sound repeat until the notification is
            // cancelled or opened.
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        return notification;
    }

    /** Idempotent. **/
    public static void inQueueShowNotification(Context ctx, boolean opponentFound) {
        Log.d(TAG, "inQueueShowNotification[opponentFound="+opponentFound+"]");

        Notification notification = inQueueNotification(ctx, opponentFound);
        NotificationManager manager = manager(ctx);

        if (opponentFound) {
            // The player is created lazily and reused across calls, and the isPlaying check
            // prevents a restart; together these make repeated calls with true idempotent.
            if (inQueueOpponentFoundMP == null) {
                inQueueOpponentFoundMP = MediaPlayer.create(ctx, audioResId(ctx, "opponent_found_in_queue"));
                inQueueOpponentFoundMP.setLooping(true);
            }
            if (!inQueueOpponentFoundMP.isPlaying())
                inQueueOpponentFoundMP.start();
        }
        else {
            // Going back to searching releases the player, so a later call with true creates a
            // fresh one.
            stopInQueueSound();
        }

        manager.notify(
            ID_YOU_SEARCHING_FOR_OPPONENT,
            notification
        );
    }


    /**
     * Stop, then release, then null: the null lets inQueueShowNotification create a new player,
     * and it turns a second call into a no-op. This method does not cancel the notification
     * itself.
     */
    public static void stopInQueueSound() {
        if (inQueueOpponentFoundMP != null) {
            inQueueOpponentFoundMP.stop();
            inQueueOpponentFoundMP.release();
            inQueueOpponentFoundMP = null;
        }
    }


    public static NotificationManager manager(Context ctx) {
        return (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String launcherName(Context ctx) {
        Resources resources = ctx.getResources();
        // The name is resolved at runtime; getIdentifier returns 0 when no such string exists, and
        // getString(0) then throws Resources.NotFoundException.
        int app_name = resources.getIdentifier(
            "app_name", "string", ctx.getPackageName());
        return resources.getString(app_name);
    }

    static NotificationCompat.Builder builder(Context ctx) {
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        return new NotificationCompat.Builder(ctx)
        .setSmallIcon(applicationInfo.icon)
        .setContentTitle(launcherName(ctx))
        .setContentIntent(launchGameIntent(ctx));
    }

    static PendingIntent launchGameIntent(Context ctx) {
        Intent intent = new Intent(ctx, LaunchGameToMatchmakingActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share and refresh one
        // PendingIntent for this target instead of creating new ones.
        return PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent cancelQueueIntent(Context ctx) {
        Intent intent = new Intent(ctx, BackgroundClientService.class)
            .setAction(BackgroundClientService.STOP_ACTION);
        // Sends STOP_ACTION to the service directly, so leaving the queue opens no screen.
        return PendingIntent.getService(ctx, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent muteForDialogIntent(Context ctx) {
        // A null action makes LaunchMuteForDialogActivity show the duration list instead of
        // unmuting.
        return PendingIntent.getActivity(ctx, 0 , LaunchMuteForDialogActivity.launchMuteForDialog(ctx, null), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent unmuteForDialogIntent(Context ctx) {
        // This differs from muteForDialogIntent only by its action, which is enough for the system
        // to keep the two PendingIntents apart despite the shared request code 0.
        return PendingIntent.getActivity(ctx, 0 , LaunchMuteForDialogActivity.launchMuteForDialog(ctx, LaunchMuteForDialogActivity.ACTION_UNMUTE), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static int audioResId(Context ctx, String filenameWOExtension) {
        Resources resources = ctx.getResources();
        // Looks up a res/raw entry by name and returns 0 when no such resource exists.
        int resId = resources.getIdentifier(filenameWOExtension, "raw", ctx.getPackageName());
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "audio res id for "+filenameWOExtension+" resolved to "+resId);
        return resId;
    }

    static Uri audioUri(Context ctx, String filenameWOExtension) {
        int resId = audioResId(ctx, filenameWOExtension);
        Uri uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId);
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "audio uri for "+filenameWOExtension+" resolved to "+uri);
        return uri;
    }

}
