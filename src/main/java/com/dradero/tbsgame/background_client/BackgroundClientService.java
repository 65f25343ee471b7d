/*
 * Runs a started service that, on a START intent carrying serialized BGClientData, spawns a
 * thread. The thread connects a TCP socket to the given host and port, sends a Login with the
 * token, and requires a LoginReply as the first frame. Once logged in, the service goes foreground
 * with an in-queue notification and loops reading length-prefixed protobuf Server2Client frames,
 * updating the notification when the waiting list changes. A rejected login stops the service;
 * other failures retry on the same thread with growing delays, up to maxRetries. A STOP intent or
 * onDestroy shuts the thread down by closing its socket.
 */
package com.dradero.tbsgame.background_client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dradero.tbsgame.background_client.exceptions.FailedLoginException;
import com.dradero.tbsgame.background_client.exceptions.UnexpectedMessageException;
import com.dradero.tbsgame.data.BGClientData;
import com.dradero.tbsgame.notifications.Notifications;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import netmsg.BgClient;

public class BackgroundClientService extends Service {
    static final String TAG = "TBSGameBGClientService";

    /**
     * Set to true when a START intent spawns the thread and back to false in onDestroy.
     */
    public static boolean isRunning = false;

    /**
     * Applies to both the 4-byte length read in readMessage and the one written in toFrame.
     */
    static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;
    public static final String INTENT_KEY_DATA = "ServiceStartData";
    /**
     * Applies only to connect; no read timeout is set, so readMessage blocks until data arrives or
     * the socket is closed.
     */
    static final int timeoutMs = 10 * 1000;
    /**
     * Caps the buffer readBytes allocates up front, so a large frame length does not allocate its
     * full size before any data arrives.
     */
    static final int READ_CHUNK_SIZE = 8192;
    public static final String
            START_ACTION = "com.dradero.com.BackgroundClientService.START",
            STOP_ACTION = "com.dradero.com.BackgroundClientService.STOP"
            ;

    /**
     * The data travels as a string extra and is rebuilt with BGClientData.deserialize in
     * onStartCommand.
     */
    public static Intent launchIntent(Context context, BGClientData data) {
        return
                new Intent(context, BackgroundClientService.class)
                .setAction(START_ACTION)
                .putExtra(INTENT_KEY_DATA, data.serialize())
                ;
    }

    /**
     * Set while a connection thread exists, and cleared in onDestroy.
     */
    BackgroundThread thread;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        int ret;

        if(START_ACTION.equals(action)) {
            ret = Service.START_NOT_STICKY;

            // A second START while a thread exists is logged and ignored, so one service instance
            // holds one connection.
            if(thread != null)
                Log.e(TAG, "thread != null, aborting");
            else {
                final Bundle bundle = intent.getExtras();
                if(!bundle.containsKey(INTENT_KEY_DATA))
                    Log.e(TAG, "Intent bundle doesn't have key: " + INTENT_KEY_DATA + "! aborting");
                else {
                    String serialized = bundle.getString(INTENT_KEY_DATA);
                    final BGClientData data = BGClientData.deserialize(serialized);
                    Log.d(TAG, "Starting from intent");

                    isRunning = true;

                    // Allows up to 10 reconnect attempts after the first failure.
                    thread = new BackgroundThread(data, 10);
                    thread.start();
                    Log.d(TAG, "Thread started");
                }
            }
        }
        else if(STOP_ACTION.equals(action)) {
            ret = Service.START_NOT_STICKY;
            // stopSelf leads to onDestroy, which shuts the thread down.
            stopSelf();
        }
        else {
            ret = Service.START_NOT_STICKY;
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        if(thread != null) {
            // Sets shuttingDown and closes the socket, so a blocked read throws and
            // handleException stops instead of reconnecting.
            thread.shutdown();
            thread = null;
        }

        // Runs whether or not a thread existed.
        Notifications.stopInQueueSound();

        isRunning = false;
    }

    /**
     * Reads one frame: a 4-byte length, then exactly that many bytes, all of which are handed to
     * parseFrom. A length of 0 yields an empty message; a negative length makes readBytes throw.
     */
    static BgClient.Server2Client readMessage(InputStream is)
            throws IOException {
        Log.d(TAG, "Reading frame length from socket");

        final byte[] frameLengthBytes = readBytes(is, 4);
        if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Read frame length bytes: " + Arrays.toString(frameLengthBytes));

        // For the prefix bytes [0, 0, 1, 2], this gives 258.
        int frameLength = ByteBuffer.wrap(frameLengthBytes).order(BYTE_ORDER).getInt();
        if(Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Read frame length from socket: " + frameLength + ", reading message.");
        final byte[] messageBytes = readBytes(is, frameLength);

        if(Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Read message bytes (" + frameLength + "): " + Arrays.toString(messageBytes));
        final BgClient.Server2Client msg = BgClient.Server2Client.parseFrom(messageBytes);
        if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Read message: " + msg);
        return msg;
    }

    /** Blocking call. Reads given amount of bytes from input stream. */
    static byte[] readBytes(InputStream is, int size) throws IOException {
        // A size of 0 skips the loop and returns an empty array.
        if(size < 0) throw new IOException("Invalid byte count: " + size);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
        final byte[] chunk = new byte[Math.min(size, READ_CHUNK_SIZE)];
        int totalRead = 0;
        // Loops because read may return fewer bytes than asked. For size 10000, the first call
        // asks for at most 8192 bytes and later calls ask for the remaining 1808 or less. A -1
        // becomes an EOFException, which the thread handles as a retryable failure.
        while(totalRead != size) {
            int read = is.read(chunk, 0, Math.min(chunk.length, size - totalRead));
            if(read < 0) throw new EOFException("Stream ended after " + totalRead + " of " + size + " bytes");
            out.write(chunk, 0, read);
            totalRead += read;
        }
        return out.toByteArray();
    }

    static void write(OutputStream os, BgClient.Login msg) {
        // Wraps the Login in the Client2Server envelope, which is the only type framed onto the
        // wire.
        write(os, BgClient.Client2Server.newBuilder().setLogin(msg).build());
    }

    /**
     * IOException is rethrown unchecked; in run() the catch of Exception still receives it and
     * leads to a retry.
     */
    static void write(OutputStream os, BgClient.Client2Server msg) {
        try {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Writing to socket: " + msg);
            os.write(serialize(msg));
            os.flush();
        }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    static byte[] serialize(BgClient.Client2Server msg) {
        final byte[] msgBytes = msg.toByteArray();
        if(Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Message " + msg + " as byte array: " + Arrays.toString(msgBytes));
        return toFrame(msgBytes);
    }

    /** Frame layout: 4-byte length (kind byte + payload), 1-byte packet kind, payload. */
    static byte[] toFrame(byte[] msgBytes) {
        // A 3-byte message becomes 8 bytes: length 4 as 0,0,0,4, kind 2, then the 3 payload bytes.
        final byte[] serialized = ByteBuffer.allocate(msgBytes.length + 4 + 1).order(BYTE_ORDER)
                .putInt(msgBytes.length + 1)
                .put((byte) 2)
                .put(msgBytes)
                .array();
        if(Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "As final byte array: " + Arrays.toString(serialized));
        return serialized;
    }

    /**
     * The id passed to startForeground, so the in-queue notification is the one tied to the
     * foreground state.
     */
    static final int LAUNCH_NOTIFICATION_ID = Notifications.ID_YOU_SEARCHING_FOR_OPPONENT;

    /**
     * Owns the socket and the retry counter. Each retry calls run() again from handleException, so
     * the stack deepens by one attempt until a login succeeds or retries run out.
     */
    class BackgroundThread extends Thread {
        final BGClientData data;
        final int maxRetries;
        /**
         * Counts failed attempts since the last successful login; resetting it after login gives a
         * later disconnect the full number of retries.
         */
        private int currentRetry = 0;
        /**
         * Volatile because shutdown() sets it on the service's thread while this thread reads it.
         */
        private volatile boolean shuttingDown = false;
        private Socket socket;

        public BackgroundThread(final BGClientData data, final int maxRetries) {
            super("bg-client-service");
            this.data = data;
            this.maxRetries = maxRetries;
            // Throwables that escape run()'s catch of Exception, such as Errors, go through the
            // same retry-or-stop logic.
            setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    handleException(ex);
                }
            });
        }

        /**
         * Closing the socket from outside makes a pending connect or read throw, and
         * handleException then sees shuttingDown set.
         */
        public synchronized void shutdown() {
            shuttingDown = true;
            closeSocket();
        }

        @Override
        public void run() {
            Log.i(TAG, "Retry " + currentRetry);
            // On a retry, the previous attempt's socket is closed before a new one is made.
            if(socket != null) closeSocket();
            socket = new Socket();
            try {
                final InetSocketAddress addr =
                        new InetSocketAddress(data.serverHost, data.serverPort);
                Log.d(TAG, "Socket connecting to " + addr);
                socket.connect(addr, timeoutMs);
                Log.d(TAG, "Socket connected to " + addr);

                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                Log.d(TAG, "Sending Login");
                write(os, BgClient.Login.newBuilder().setToken(data.token).build());

                // Anything other than a login reply throws UnexpectedMessageException and is
                // retried. An error inside the reply throws FailedLoginException, which stops the
                // service without retrying.
                final BgClient.Server2Client server2ClientMsg = readMessage(is);

                if (!server2ClientMsg.hasLogin())
                    throw new UnexpectedMessageException("LoginReply", server2ClientMsg);
                final BgClient.LoginReply reply = server2ClientMsg.getLogin();
                if (reply.hasError())
                    throw new FailedLoginException(data.token, reply.getError());

                Log.d(TAG, "Logged in");

                currentRetry = 0;

                // The service becomes foreground only after login succeeds, showing the in-queue
                // notification while it waits.
                startForeground(LAUNCH_NOTIFICATION_ID,
                        Notifications.inQueueNotification(BackgroundClientService.this, false));

                Log.d(TAG, "Entering read loop");
                // Usually left through an exception: readMessage blocks, and closing the socket
                // makes it throw.
                while (!socket.isClosed()) {
                    final BgClient.Server2Client msg = readMessage(is);
                    if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Read from socket: " + msg);
                    handleMessage(msg);
                }
            }
            catch(Exception e) {
                handleException(e);
            }
        }

        /**
         * Called on this thread and, through shutdown, on the service's thread. An IOException on
         * close interrupts the thread, which cuts short a pending retry sleep.
         */
        private void closeSocket() {
            try {
                if (socket != null) {
                    if (!socket.isClosed()) socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                Log.d(TAG, "error while closing socket", e);
                interrupt();
            }
        }

        private void handleException(Throwable throwable) {
            Log.e(TAG, "background client thread error", throwable);

            // A rejected token would fail the same way again, so it stops without retrying.
            if(throwable instanceof FailedLoginException) {
                Log.i(TAG, "Login failed, shutting down.");
                cleanup();
            }
            else {
                if (!shuttingDown && currentRetry < maxRetries) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG, "Current run=" + currentRetry + ", max=" + maxRetries + ", retrying");
                    currentRetry++;
                    // The delay is 1.5^n seconds, truncated to whole seconds before scaling. Retry
                    // 1 waits 1000 ms, retry 2 waits 2000 ms (2.25 truncated to 2), and retry 10
                    // waits 57000 ms (57.67 truncated to 57).
                    final long sleepForMs = (long) Math.pow(1.5, currentRetry) * 1000;
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, "Thread sleeping for " + sleepForMs + "ms");
                    try {
                        // An interrupt only shortens the wait.
                        Thread.sleep(sleepForMs);
                    } catch (InterruptedException ignored) {
                    }
                    // The retry runs on this same thread with a fresh socket, unless the service
                    // was stopped during the wait.
                    if (!shuttingDown) run();
                }
                else {
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        if (shuttingDown) Log.i(TAG, "Shutting down.");
                        else Log.i(TAG, "Reached " + maxRetries + " retries, shutting down.");
                    }
                    cleanup();
                }
            }
        }

        private void cleanup() {
            // stopSelf leads to onDestroy, which calls shutdown and clears the service's thread
            // field.
            closeSocket();
            stopSelf();
            Log.d(TAG, "Thread cleanup complete");
        }

        private void handleMessage(BgClient.Server2Client raw) {
            // Only WaitingListChanged is acted on; other Server2Client contents are ignored. The
            // notification is redrawn with whether an opponent is currently waiting.
            if(raw.hasWaitingListChanged()) {
                final BgClient.WaitingListChanged msg = raw.getWaitingListChanged();
                if(Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Waiting list changed: " + msg.getOpponentWaiting());

                Notifications.inQueueShowNotification(BackgroundClientService.this, msg.getOpponentWaiting());
            }
        }

    }
}
