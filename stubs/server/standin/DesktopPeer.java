/*
 * STAND-IN (stubs/): the desktop peer of the remote control screen, which is not here. It listens on
 * 127.0.0.1 only, accepts the remote-input connections (DeviceConnection of RemoteControlController),
 * reads each packet (the container header up to "</container>", then the dataSize bytes that follow
 * it), keeps it, and answers the one byte that the controller reads after each command. The packets stay encrypted as sent; whoever holds the keys
 * reads them (MessageCrypto).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DesktopPeer implements AutoCloseable {

    private static final byte[] END = "</container>".getBytes(StandardCharsets.ISO_8859_1);

    private final ServerSocket server;
    private final List<byte[]> received = new ArrayList<>();

    public DesktopPeer() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "desktop-peer");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The packets received so far, each its header and its data. */
    public synchronized List<byte[]> getReceived() {
        return new ArrayList<>(received);
    }

    /** Waits until count packets arrived or timeoutMillis passed; gives what arrived. */
    public synchronized List<byte[]> await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(received);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "desktop-peer-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                packet.write(b);
                if (endsWithEnd(packet)) {
                    String header = packet.toString(StandardCharsets.ISO_8859_1);
                    int size = Integer.parseInt(header.substring(header.indexOf("<dataSize>") + 10, header.indexOf("</dataSize>")));
                    for (int i = 0; i < size && (b = in.read()) != -1; i++) {
                        packet.write(b);
                    }
                    synchronized (this) {
                        received.add(packet.toByteArray());
                        notifyAll();
                    }
                    packet.reset();
                    out.write(1);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the app closed the connection
        }
    }

    private static boolean endsWithEnd(ByteArrayOutputStream packet) {
        byte[] bytes = packet.toByteArray();
        if (bytes.length < END.length) {
            return false;
        }
        for (int i = 0; i < END.length; i++) {
            if (bytes[bytes.length - END.length + i] != END[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
