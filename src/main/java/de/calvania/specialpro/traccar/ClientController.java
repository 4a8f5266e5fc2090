/*
 * Drives one Traccar session on the main looper. start posts a connect, and the Connection's
 * onConnected sends the login. Each onSent success pulls the next queued location. Each failure
 * closes the connection and schedules a reconnect. The connection, queue, sending and stopped
 * fields are touched only inside runnables and callbacks on that looper. After stop, start must be
 * called again, since setNewLocation drops messages while stopped.
 */
package de.calvania.specialpro.traccar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps one Connection to the Traccar server: connects, sends the login message, then the queued
 * location messages one at a time. A failed connect or send closes the connection and connects
 * again after RECONNECT_DELAY; a message whose send failed is sent again first.
 * Every step runs on the main looper (where Connection reports), so the public methods may be
 * called from any thread.
 */
public class ClientController implements Connection.ConnectionHandler {

    /**
     * In milliseconds, as Handler.postDelayed takes it: 10 000 ms.
     */
    public static final long RECONNECT_DELAY = 10 * 1000;
    /** Oldest positions are dropped beyond this while the server is unreachable. */
    private static final int MAX_QUEUED = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Messages not yet sent, oldest at the head; a message whose send failed goes back to the
     * head.
     */
    private final Deque<String> messageQueue = new ArrayDeque<>();
    private final String address;
    private final int port;
    private final String loginMessage;
    private Connection connection;
    /** The location message being sent, null while the login is sent or nothing is. */
    private String sending;
    /**
     * Set by stop and cleared by start. Checked before queuing a message and before each delayed
     * reconnect.
     */
    private boolean stopped;

    /** The context is not needed here; it stays for the callers. */
    public ClientController(Context context, String address, int port, String loginMessage) {
        this.address = address;
        this.port = port;
        this.loginMessage = loginMessage;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopped = false;
                connectIfClosed();
            }
        });
    }

    /** Closes the connection and drops the pending reconnect and messages; start() connects again. */
    public void stop() {
        // Runs at once on the calling thread. It drops a pending reconnect and any start or
        // setNewLocation runnables not yet run, before the stop itself is posted.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopped = true;
                if (connection != null) {
                    connection.close();
                }
                messageQueue.clear();
                sending = null;
            }
        });
    }

    public void setNewLocation(final String locationMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                messageQueue.offer(locationMessage);
                // Example: with 1000 messages waiting, the 1001st is added at the tail and the
                // oldest is polled from the head, keeping the count at 1000.
                if (messageQueue.size() > MAX_QUEUED) {
                    messageQueue.poll();
                }
                // Does nothing while the connection is closed or busy; the message then waits
                // until a login succeeds after the next connect.
                sendNext();
            }
        });
    }

    @Override
    public void onConnected(boolean status) {
        if (status) {
            // The login is sent first and is not tracked in sending. Its onSent success only
            // triggers sendNext, and its failure requeues nothing.
            sending = null;
            connection.send(loginMessage);
        } else {
            Log.w("ClientController", "connection to " + address + ":" + port + " failed");
            delayedReconnect();
        }
    }

    @Override
    public void onSent(boolean status) {
        if (status) {
            sending = null;
            sendNext();
        } else {
            if (sending != null) {
                // Put back at the head so positions keep their order after the reconnect.
                messageQueue.addFirst(sending);
                sending = null;
            }
            delayedReconnect();
        }
    }

    private void connectIfClosed() {
        // A new Connection is built only when there is none or the old one is closed, so start
        // while connected does nothing.
        if (connection == null || connection.isClosed()) {
            connection = new Connection(this);
            connection.connect(address, port);
        }
    }

    private void sendNext() {
        if (connection != null && !connection.isClosed() && !connection.isBusy() && !messageQueue.isEmpty()) {
            // Recorded before the send so onSent can put it back if the send fails.
            sending = messageQueue.poll();
            connection.send(sending);
        }
    }

    private void delayedReconnect() {
        // Closed first, so that when the delay has passed connectIfClosed sees a closed connection
        // and builds a new one.
        connection.close();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Needed because a failure handled between stop's removal of callbacks and its
                // posted runnable schedules this reconnect anew.
                if (!stopped) {
                    connectIfClosed();
                }
            }
        }, RECONNECT_DELAY);
    }
}
