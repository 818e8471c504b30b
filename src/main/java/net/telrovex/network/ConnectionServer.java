package net.telrovex.network;

import android.content.Context;

import app.util.Logger;

import net.telrovex.utils.DeviceUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Singleton TCP listener. init picks port 52167 when DeviceUtils.usesAlternatePort() is true,
 * otherwise 51167.
 */
public final class ConnectionServer implements Runnable {

    private static final ConnectionServer instance = new ConnectionServer();
    private static int defaultPort = 52167;
    ServerSocket serverSocket;
    private Context context;
    private String logTag = ConnectionServer.class.getName();
    private int port = -1;
    private boolean accepting = true;
    private volatile boolean started = false;
    private volatile boolean initialized = false;
    private final StringBuilder lock = new StringBuilder();

    private ConnectionServer() {

    }

    public static ConnectionServer getInstance() {
        return instance;
    }

    /**
     * Same port rule as init, but needs no initialized instance.
     */
    public static int getPortFor(Context context) {
        int port = 51167;
        if (DeviceUtils.usesAlternatePort()) {
            port = defaultPort;
        }
        return port;
    }

    private void waitForInit() {
        while (!initialized) {
            try {
                Thread.sleep(10);
            } catch (Throwable ignored) {
            }
        }
    }

    public int getPort() {
        return port;
    }

    public boolean isAccepting() {
        return accepting;
    }

    /**
     * Only the first call takes effect. It also releases waitForInit.
     */
    public void init(Context context) {
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    this.context = context;
                    if (DeviceUtils.usesAlternatePort()) {
                        port = defaultPort;
                    } else {
                        port = 51167;
                    }
                    initialized = true;
                }
            }
        }
    }

    /**
     * Blocks until init has run. After a stop, waits while holding the lock for the old accept
     * loop to clear started before binding again. The scanner starts 1.5 s after the listener.
     */
    public void start() {
        waitForInit();
        synchronized (lock) {
            if (!accepting) {
                if (started) {
                    while (started) {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            if (!started) {
                int framePort = -1;
                try {
                    accepting = true;
                    started = true;
                    framePort = port;
                    if (framePort != -1) {
                        // Backlog of 254 pending connections. The 120 s accept timeout makes the
                        // loop recheck accepting at least that often.
                        serverSocket = new ServerSocket(framePort, 254);
                        serverSocket.setSoTimeout(120 * 1000);
                        new Thread(ConnectionServer.this).start();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1500);
                                } catch (Throwable ignored) {
                                }
                                NetworkScanner.getInstance().start();
                            }
                        }).start();
                    }
                } catch (Throwable t) {
                    started = false;
                    accepting = false;
                    Logger.error(logTag, "start", t);
                    String msg = "Can't listen on port " + port + ". It is not possible to use more than one version of TelroVex on the same device. If you have installed the versions Pro, Essential or Go on the same device you have to keep only one of them and uninstall the others.";
                    Logger.toast(context, msg);
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * accepting is cleared before close. The SocketException thrown by the blocked accept then
     * ends run instead of looping.
     */
    public void stop() {
        try {
            if (serverSocket != null) {
                accepting = false;
                serverSocket.close();
                serverSocket = null;
            }
        } catch (Throwable t) {
            Logger.error(logTag, "stop", t);
        }
    }

    @Override
    public void run() {
        // Each accepted socket goes to a new ClientHandler. Timeouts simply loop again. started is
        // cleared on exit so start can bind again.
        while (accepting) {
            try {
                Socket clientSocket = serverSocket.accept();
                new ClientHandler(clientSocket, context);
            } catch (SocketTimeoutException ignored) {
            } catch (SocketException e) {
                if (!accepting) {
                    break;
                }
            } catch (Throwable t) {
                Logger.error(logTag, "run", t);
            }
        }
        started = false;
    }

}
