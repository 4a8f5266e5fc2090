/*
 * Wraps one TCP socket, opening it and writing text to it on AsyncTask background threads, and
 * reports each outcome to a ConnectionHandler on the main thread. connect must finish successfully
 * before send is called, because send writes to the stream that connect obtains. busy is set as
 * soon as an operation starts and is cleared only in that operation's callback. Once close() sets
 * closed, callbacks from operations still in flight are suppressed, so the handler never hears
 * about work that ends after closing.
 */
package de.calvania.specialpro.traccar;

import android.os.AsyncTask;
import android.util.Log;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connection implements Closeable {

    /**
     * Read timeout in milliseconds (10 × 1000 = 10 s), applied only after the socket connects; the
     * connect call itself is given no timeout.
     */
    public static final int SOCKET_TIMEOUT = 10 * 1000;
    private Socket socket;
    private OutputStream socketStream;
    public ConnectionHandler handler;
    private boolean closed;
    private boolean busy;

    public Connection(ConnectionHandler handler) {
        this.handler = handler;
        this.closed = false;
        this.busy = false;
    }

    public void connect(final String address, final int port) {
        // Set before the task starts so that isBusy reports true right away; only the callbacks
        // below clear it.
        busy = true;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port));
                    socket.setSoTimeout(SOCKET_TIMEOUT);
                    socketStream = socket.getOutputStream();
                } catch (Exception error) {
                    // Any failure, such as an unresolvable host or a refused connection, ends up
                    // as onConnected(false).
                    Log.w("Connection.connect", error.getMessage());
                    return false;
                }
                return true;
            }

            @Override
            protected void onCancelled() {
                // A task cancelled before finishing reports failure, unless the connection was
                // already closed.
                if (!closed) {
                    busy = false;
                    handler.onConnected(false);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!closed) {
                    busy = false;
                    handler.onConnected(result);
                }
            }
        }.execute();
    }

    public void send(String message) {
        busy = true;

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    Log.w("Connection.send", params[0]);
                    // The bytes use the platform default charset and no delimiter is added, so the
                    // receiver must tell messages apart by other means.
                    socketStream.write(params[0].getBytes());
                    socketStream.flush();
                } catch (Exception error) {
                    Log.w("Connection.send", error.getMessage());
                    return false;
                }
                return true;
            }

            @Override
            protected void onCancelled() {
                if (!closed) {
                    busy = false;
                    handler.onSent(false);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!closed) {
                    busy = false;
                    handler.onSent(result);
                }
            }
        }.execute(message);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isBusy() {
        return busy;
    }

    @Override
    public void close() {
        // closed is set first so that callbacks of tasks still running see it and stay silent,
        // even when closing the stream makes their write fail.
        closed = true;

        try {
            if (socketStream != null) {
                socketStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception error) {
            Log.e("Connection.close", error.getMessage());
        }
    }

    /**
     * Both callbacks run on the main thread and get true only when the background step finished
     * without an exception.
     */
    public interface ConnectionHandler {
        void onConnected(boolean status);

        void onSent(boolean status);
    }

}
