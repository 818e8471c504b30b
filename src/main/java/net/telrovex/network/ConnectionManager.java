package net.telrovex.network;

import android.content.Context;

import app.protocol.messages.ConnectionKeepMessage;
import app.protocol.messages.ConnectionKeepReply;
import app.protocol.messages.MessageCrypto;
import app.text.TextHelper;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

/**
 * Singleton pool of persistent peer sockets, one per device id, for peers reached directly over
 * the internet (a peer behind NAT cannot be connected to, so the connection it opened is kept and
 * used both ways). A side opens one with tryConnect, which sends a connectionKeep and waits for
 * the connectionKeepReply; the other side keeps the socket in keepConnection. Both sides then
 * read the socket with a ClientHandler, and DeviceConnection writes to it through getSocket. A
 * connectionKeep is sent again every minute to keep the path open. Packets that could not be
 * written to a kept socket are stored and sent again once the peer's connection is back.
 */
public final class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();
    private static final String CONNECTION_TYPE = "E2H";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int REPLY_TIMEOUT = 30 * 1000;
    private static final long KEEP_INTERVAL = 60 * 1000;
    private static final int MAX_STORED_PACKETS = 100;

    private String logTag = ConnectionManager.class.getName();
    private Context context;
    private final HashMap<String, Socket> sockets = new HashMap<String, Socket>();
    private final HashMap<String, List<byte[]>> storedPackets = new HashMap<String, List<byte[]>>();
    private boolean keepThreadStarted = false;

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Only the first call stores the context and starts the keep-alive thread.
     */
    public synchronized void init(Context context) {
        if (this.context == null) {
            this.context = context;
        }
        if (!keepThreadStarted) {
            keepThreadStarted = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(KEEP_INTERVAL);
                            refreshConnections();
                        } catch (Throwable t) {
                            Logger.error(logTag, "keepAlive", t);
                        }
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * The kept socket for the device, or null. A closed socket is dropped from the pool.
     */
    public Socket getSocket(String id) {
        if (id == null) {
            return null;
        }
        synchronized (sockets) {
            Socket socket = sockets.get(id);
            if (socket != null && (socket.isClosed() || !socket.isConnected())) {
                sockets.remove(id);
                socket = null;
            }
            return socket;
        }
    }

    /**
     * Direct connections are used only with the direct internet connection setting on and a
     * network up. The id may be null, asking whether this side uses them at all.
     */
    public boolean isConnectable(String id) {
        try {
            return SettingsManager2.getInstance().getSettings().isDirectInternetConnection() && AppUtils.isNetworkReady(context);
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean isDeviceConnected(String id) {
        return getSocket(id) != null;
    }

    /**
     * A device on a site-local address, or any known address while direct connections are not
     * used, counts as connected; otherwise only a kept socket does.
     */
    public boolean isConnected(String ip, String id) {
        if (Strings.isBlank(ip)) {
            return isDeviceConnected(id);
        }
        if (NetworkUtils.isSiteLocalAddress(ip) || !isConnectable(id)) {
            return true;
        }
        return isDeviceConnected(id);
    }

    /**
     * Called by DeviceConnection when writing to a kept socket failed: the socket is dropped and
     * the packet kept for the next connection to that device.
     */
    public void storeError(String myId, String id, byte[] bytes) {
        if (id == null) {
            return;
        }
        resetConnection(id);
        if (bytes != null) {
            synchronized (storedPackets) {
                List<byte[]> list = storedPackets.get(id);
                if (list == null) {
                    list = new ArrayList<byte[]>();
                    storedPackets.put(id, list);
                }
                list.add(bytes);
                if (list.size() > MAX_STORED_PACKETS) {
                    list.remove(0);
                }
            }
        }
        Logger.debug(logTag, "storeError", myId + " -> " + id);
    }

    /**
     * Connects to ip:port, announces this device with a connectionKeep and waits for the peer's
     * connectionKeepReply. Only a reply from the expected device keeps the socket: it is then read
     * by a ClientHandler, the stored packets go out and a ping follows so the peer sees this
     * device online. Returns whether the connection was kept.
     */
    public boolean tryConnect(String id, String ip, int port) {
        if (Strings.isBlank(id) || Strings.isBlank(ip) || port <= 0) {
            return false;
        }
        Socket socket = null;
        boolean kept = false;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(REPLY_TIMEOUT);
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            outputStream.write(new ConnectionKeepMessage(id, CONNECTION_TYPE, null, context).toBytes());
            outputStream.flush();

            String message = SocketProtocol.readUntilEndTag(inputStream, new String[]{Constants.CONTAINER_END});
            if (message != null && message.endsWith(Constants.CONTAINER_END)) {
                String senderId = TextHelper.substringBetween(message, Constants.DEVICE_ID_START, Constants.DEVICE_ID_END);
                String content = MessageCrypto.decryptToString(senderId, SocketProtocol.readDataPayload(message, inputStream), context);
                if (id.equals(senderId) && content != null && content.contains(Constants.CONNECTION_KEEP_REPLY_END)) {
                    socket.setSoTimeout(0);
                    putSocket(id, socket);
                    kept = true;
                    new ClientHandler(socket, context);
                    sendStoredPackets(id, socket);
                    write(socket, NetworkScanner.getInstance().buildPacket(ip, id));
                }
            }
        } catch (Throwable t) {
            Logger.debug(logTag, "tryConnect", ip + ":" + port + " " + t);
        } finally {
            if (!kept && socket != null) {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return kept;
    }

    /**
     * The peer side of tryConnect, called by ClientHandler for a connectionKeep: the socket is kept
     * for the sender and answered with a connectionKeepReply. ClientHandler goes on reading it.
     */
    void keepConnection(String id, Socket socket) {
        if (Strings.isBlank(id)) {
            return;
        }
        try {
            putSocket(id, socket);
            write(socket, new ConnectionKeepReply(id, context).buildPacket());
            sendStoredPackets(id, socket);
        } catch (Throwable t) {
            Logger.error(logTag, "keepConnection", t);
            resetConnection(id);
        }
    }

    /**
     * Sends a connectionKeep on every kept socket; a socket that fails is dropped.
     */
    public void refreshConnections() {
        List<String> ids;
        synchronized (sockets) {
            ids = new ArrayList<String>(sockets.keySet());
        }
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            Socket socket = getSocket(id);
            if (socket != null) {
                try {
                    write(socket, new ConnectionKeepMessage(id, CONNECTION_TYPE, null, context).toBytes());
                } catch (Throwable t) {
                    resetConnection(id);
                }
            }
        }
    }

    /**
     * Closes every kept socket and forgets the stored packets.
     */
    public void reset() {
        List<Socket> list;
        synchronized (sockets) {
            list = new ArrayList<Socket>(sockets.values());
            sockets.clear();
        }
        synchronized (storedPackets) {
            storedPackets.clear();
        }
        for (int i = 0; i < list.size(); i++) {
            close(list.get(i));
        }
    }

    public void resetConnection(String id) {
        Socket socket;
        synchronized (sockets) {
            socket = sockets.remove(id);
        }
        close(socket);
    }

    /**
     * A connection that may use the device's kept socket; it connects on first use.
     */
    public DeviceConnection createConnection(String id, String ip, int port) {
        return new DeviceConnection(id, ip, port);
    }

    /**
     * Like createConnection, but connected at once; null when the connection can't be opened.
     */
    public DeviceConnection openConnection(String id, String ip, int port) {
        DeviceConnection connection = new DeviceConnection(id, ip, port);
        try {
            connection.connect();
            return connection;
        } catch (Throwable t) {
            Logger.error(logTag, "openConnection", t);
            connection.close();
            return null;
        }
    }

    /**
     * A connection on an already accepted socket; null when its streams can't be opened.
     */
    public DeviceConnection openConnectionForSocket(Socket socket) {
        DeviceConnection connection = new DeviceConnection(null, null, 0);
        try {
            connection.attachSocket(socket);
            return connection;
        } catch (Throwable t) {
            Logger.error(logTag, "openConnectionForSocket", t);
            return null;
        }
    }

    private void putSocket(String id, Socket socket) {
        Socket old;
        synchronized (sockets) {
            old = sockets.put(id, socket);
        }
        if (old != null && old != socket) {
            close(old);
        }
    }

    private void sendStoredPackets(String id, Socket socket) throws Exception {
        List<byte[]> list;
        synchronized (storedPackets) {
            list = storedPackets.remove(id);
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                write(socket, list.get(i));
            }
        }
    }

    // Writes are serialized on the socket, as DeviceConnection does.
    private void write(Socket socket, byte[] bytes) throws Exception {
        synchronized (socket) {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
        }
    }

    private void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
    }

}
