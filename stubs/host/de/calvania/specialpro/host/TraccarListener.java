/*
 * Traccar server stand-in: a TCP listener on 127.0.0.1 recording each line it receives (the
 * position module writes "\r\n"-terminated sentences and reads nothing). Tests point the module
 * at it through the app's settings (address 127.0.0.1, getPort()).
 */
package de.calvania.specialpro.host;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class TraccarListener implements Closeable {

    private final ServerSocket server;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();

    /** Listens on the given port; 0 takes a free one. */
    public TraccarListener(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "TraccarListener-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Every line received so far, over all connections, in arrival order. */
    public List<String> lines() {
        return lines;
    }

    /** Connections accepted so far. */
    public int connections() {
        return connections.get();
    }

    /** Closes the open connections (the server drops them); the listener keeps accepting. */
    public void dropConnections() throws IOException {
        for (Socket s : clients) {
            s.close();
        }
        clients.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = server.accept();
                clients.add(socket);
                connections.incrementAndGet();
                Thread reader = new Thread(() -> read(socket), "TraccarListener-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // server closed
        }
    }

    private void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Each line is only stored: nothing is parsed or answered, whereas a Traccar
                // server decodes every received sentence into a position.
                lines.add(line);
            }
        } catch (IOException closed) {
            // connection dropped
        }
    }
}
