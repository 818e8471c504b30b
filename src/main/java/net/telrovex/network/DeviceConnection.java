package net.telrovex.network;

import app.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import lombok.SneakyThrows;

import net.telrovex.utils.AppUtils;

/**
 * Wraps one TCP socket to a peer. The socket is either cached from ConnectionManager, attached
 * from outside, or newly opened. After the first error, sync reads and writes no longer touch the
 * socket.
 */
public final class DeviceConnection {

    private String logTag = DeviceConnection.class.getName();
    private int connectTimeout = -1;
    private Socket socket = null;
    private OutputStream outputStream = null;
    private BufferedOutputStream bufferedOutput = null;
    private InputStream inputStream = null;
    private BufferedInputStream bufferedInput = null;
    private StringBuilder buffer = new StringBuilder();
    private boolean hasError = false;
    private String lastError;
    private String address;
    private String hostname;
    private int port;
    private boolean retryOnError = true;

    public DeviceConnection(String address, String hostname, int port) {
        this.address = address;
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * Prefers this object's socket. Otherwise it takes the socket ConnectionManager holds for
     * address, dropping it if that address is not connectable. When no cached socket is used,
     * retryOnError becomes true, so sendAsync closes afterwards.
     */
    private Socket getCachedSocket() {
        Socket socket = this.socket;
        if (this.socket == null) {
            if (address != null) {
                socket = ConnectionManager.getInstance().getSocket(address);
                if (socket != null) {
                    if (!ConnectionManager.getInstance().isConnectable(address)) {
                        socket = null;
                    }
                }
            }
            retryOnError = (socket == null);
        }
        return socket;
    }

    /**
     * Records the error, which blocks later sync I/O. On a connection where retryOnError is false,
     * the unsent bytes are handed to ConnectionManager.storeError under this device's id.
     */
    private void handleError(Throwable t, byte[] bytes) {
        if (t.toString().contains("EHOSTUNREACH") || t.toString().contains("ECONNREFUSED") || t.toString().contains("ENETUNREACH") || (t instanceof NoRouteToHostException)) {
        } else if (t instanceof SocketTimeoutException) {
        } else {
        }
        lastError = t.toString();
        hasError = true;
        try {
            if (!retryOnError) {
                String myId = AppUtils.getOwnDeviceId();
                ConnectionManager.getInstance().storeError(myId, address, bytes);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each close is guarded separately, so one failure does not skip the rest. Buffered wrappers
     * are closed before their underlying streams.
     */
    public void close() {
        try {
            if (bufferedOutput != null) {
                bufferedOutput.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (bufferedInput != null) {
                bufferedInput.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable ignored) {
        }
    }

    InputStream getInput() {
        return inputStream;
    }

    @SneakyThrows
    public Socket connect() {
        synchronized (buffer) {
            if (socket == null) {
                if (connectTimeout == -1) {
                    connectTimeout = 120 * 1000;
                }
                socket = getCachedSocket();
                if (socket == null) {
                    Socket newSocket = new Socket();
                    try {
                        newSocket.connect(new InetSocketAddress(hostname, port), connectTimeout);
                        newSocket.setSoTimeout(connectTimeout);
                    } catch (Exception e) {
                        newSocket.close();
                        throw e;
                    }
                    socket = newSocket;
                }
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                if (inputStream == null || outputStream == null) {
                    throw new Exception("can't open streams");
                }
                bufferedOutput = new BufferedOutputStream(outputStream);
                bufferedInput = new BufferedInputStream(inputStream);
            }
        }
        return socket;
    }

    @SneakyThrows
    public byte[] readSync(int bytes) {
        byte[] receivedBytes = new byte[bytes];
        if (!hasError) {
            if (socket == null) {
                connect();
            }
            // Locking on the socket serializes this read with writes from sendSync and sendAsync.
            synchronized (socket) {
                int total = 0;
                while (total < bytes) {
                    int ret = bufferedInput.read(receivedBytes, total, bytes - total);
                    if (ret == -1) {
                        receivedBytes = null;
                        break;
                    }
                    total += ret;
                }
            }
        } else {
            if (lastError != null) {
                if (!lastError.contains("java.net.")) {
                    Logger.debug(logTag, "readSync", "onError, " + lastError);
                }
            }
        }
        return receivedBytes;
    }

    /**
     * Never throws to the caller; failures go through handleError.
     */
    public void sendAsync(final byte[] bytes) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (connectTimeout == -1) {
                        connectTimeout = 120 * 1000;
                    }
                    Socket socket = getCachedSocket();
                    if (socket == null) {
                        socket = new Socket();
                        // kept in the field, so that close() below closes it
                        DeviceConnection.this.socket = socket;
                        socket.connect(new InetSocketAddress(hostname, port), connectTimeout);
                        socket.setSoTimeout(connectTimeout);
                    }
                    OutputStream outputStream = socket.getOutputStream();
                    if (outputStream != null) {
                        synchronized (socket) {
                            outputStream.write(bytes);
                            outputStream.flush();
                        }
                    }
                } catch (Throwable t) {
                    handleError(t, bytes);
                } finally {
                    if (retryOnError) {
                        close();
                        DeviceConnection.this.socket = null;
                    }
                }
            }
        }.start();
    }

    /**
     * Writes to the unbuffered stream. Errors set hasError but are not passed to storeError.
     */
    public void sendSync(byte[] bytes) {
        try {
            if (!hasError) {
                if (socket == null) {
                    connect();
                }
                synchronized (socket) {
                    outputStream.write(bytes);
                    outputStream.flush();
                }
            } else {
                Logger.debug(logTag, "readSync", "onError, " + lastError);
            }
        } catch (Throwable t) {
            lastError = t.toString();
            hasError = true;
        }
    }

    /**
     * Lets connect reuse an already accepted socket, because socket is no longer null.
     */
    public void attachSocket(Socket socket) throws Exception {
        this.socket = socket;
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
        if (inputStream == null || outputStream == null) {
            throw new Exception("can't open streams");
        }
        bufferedOutput = new BufferedOutputStream(outputStream);
        bufferedInput = new BufferedInputStream(inputStream);
    }

    public Socket getSocket() {
        return socket;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setRetryOnError(boolean retry) {
        retryOnError = retry;
    }

}
