/*
 * Tests the background client service against a local GameServer that accepts only the tokens
 * alice and bob. Before each test the game activity is launched. startClient goes through
 * UnityEndpoint as the scripts do and runs the service start Robolectric recorded, and the
 * after-step destroys any client and closes the server. Covered are the queue notification as a
 * second player joins and leaves, a refused login, retry after a lost server, no reconnect once
 * stopped, frame layout and the storage of client settings.
 */
package com.dradero.tbsgame.background_client;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.dradero.tbsgame.Await;
import com.dradero.tbsgame.activities.TBSGameActivity;
import com.dradero.tbsgame.data.BGClientData;
import com.dradero.tbsgame.notifications.Notifications;
import com.dradero.tbsgame.unity.UnityEndpoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;

import gameserver.GameServer;
import netmsg.BgClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundClientServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowNotificationManager notifications = shadowOf(Notifications.manager(app));
    GameServer server;
    ServiceController<BackgroundClientService> client;

    @Before
    public void launchGame() throws IOException {
        // Gives every MediaPlayer data source 1000 ms of media that is ready at once, so playback
        // calls under Robolectric have media info.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = new GameServer(0, new HashSet<>(Arrays.asList("alice", "bob")));
        Robolectric.buildActivity(TBSGameActivity.class).setup();
    }

    @After
    public void stop() throws IOException {
        // client is null when a test never started one, or destroyed it itself and cleared the
        // field.
        if (client != null) client.destroy();
        server.close();
    }

    /** Calls the endpoint as the game's script does, and runs the service that it starts. **/
    BackgroundClientService startClient(int port, String token) {
        UnityEndpoint.startBackgroundClient("127.0.0.1", port, token);
        client = Robolectric.buildService(BackgroundClientService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return client.get();
    }

    String inQueueText() {
        Notification n = notifications.getNotification(Notifications.ID_YOU_SEARCHING_FOR_OPPONENT);
        // A missing notification gives null instead of throwing, so Await can poll before the
        // first one is posted.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void queueNotificationFollowsWaitingList() throws Exception {
        BackgroundClientService service = startClient(server.getPort(), "alice");
        Await.until(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("You are searching for an opponent.", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Leave queue", foreground.actions[0].title.toString());

        // A raw socket plays bob. His single login frame is accepted, which puts a second entry on
        // the waiting list, so alice is told an opponent waits.
        Socket opponent = new Socket("127.0.0.1", server.getPort());
        // serialize must give the whole frame, with the 4-byte length and kind byte 2 in front,
        // for GameServer.readFrame to accept it.
        opponent.getOutputStream().write(BackgroundClientService.serialize(BgClient.Client2Server.newBuilder()
            .setLogin(BgClient.Login.newBuilder().setToken("bob")).build()));
        Await.until(() -> "An opponent is waiting for you!".equals(inQueueText()));
        Notification waiting = notifications.getNotification(Notifications.ID_YOU_SEARCHING_FOR_OPPONENT);
        assertEquals("Launch game", waiting.actions[1].title.toString());

        // Closing bob's socket takes him off the waiting list, and alice is told nobody else
        // waits, so the text goes back to searching.
        opponent.close();
        Await.until(() -> "You are searching for an opponent.".equals(inQueueText()));

        service.onStartCommand(new Intent(BackgroundClientService.STOP_ACTION), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedTokenStopsWithoutRetry() throws Exception {
        // mallory is not among the server's tokens, so the login reply carries an error and the
        // service stops without a foreground notification.
        BackgroundClientService service = startClient(server.getPort(), "mallory");
        Await.until(() -> shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void lostConnectionIsRetried() throws Exception {
        int port = server.getPort();
        // With the server closed, the first connection fails; the server reopened on the same port
        // after 300 ms is reached only by a retry.
        server.close();
        BackgroundClientService service = startClient(port, "alice");
        Thread.sleep(300);
        server = new GameServer(port, new HashSet<>(Arrays.asList("alice")));
        Await.until(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStoppedBetweenRetriesDoesNotReconnect() throws Exception {
        int port = server.getPort();
        server.close();
        startClient(port, "alice");
        Thread.sleep(300);
        client.destroy();
        client = null;
        // After the service is destroyed during the retry wait, a plain listener on the old port
        // must get no connection within 2 s, which the SocketTimeoutException shows.
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(2000);
            assertThrows(SocketTimeoutException.class, listener::accept);
        }
    }

    @Test
    public void framingRules() {
        // Three payload bytes give length 4, the payload plus the kind byte, written big-endian as
        // 0 0 0 4, then kind 2, then 7 8 9.
        assertArrayEquals(new byte[] {0, 0, 0, 4, 2, 7, 8, 9}, BackgroundClientService.toFrame(new byte[] {7, 8, 9}));
        // A negative length must fail with IOException, and asking for 4 bytes when only 3 exist
        // must fail with EOFException.
        assertThrows(IOException.class,
            () -> BackgroundClientService.readBytes(new ByteArrayInputStream(new byte[8]), -1));
        assertThrows(EOFException.class,
            () -> BackgroundClientService.readBytes(new ByteArrayInputStream(new byte[3]), 4));
    }

    @Test
    public void clientDataKeepsColonsInToken() {
        // A round trip with a colon inside the token must give back all three fields unchanged.
        BGClientData data = BGClientData.deserialize(new BGClientData("h", "a:b", 4000).serialize());
        assertEquals("h", data.serverHost);
        assertEquals(4000, data.serverPort);
        assertEquals("a:b", data.token);
    }
}
