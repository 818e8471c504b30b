package net.telrovex.network;

import android.content.Context;

import app.command.AudioCallHandler;
import app.protocol.messages.MessageCrypto;
import app.text.TextHelper;
import app.util.Logger;
import app.util.Strings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.telrovex.utils.Constants;

/**
 * Reads the packets of one socket, accepted by ConnectionServer or kept by ConnectionManager, on
 * its own thread (started by the constructor). Each packet ends with one of
 * Constants.endStringsFirstLevel:
 * - a handshake1 goes to HandshakeManager.listen, which runs the rest of the handshake;
 * - a plain ping, pingStealth or publicKey goes to SocketProtocol.dispatchMessage;
 * - a container is decrypted with the keys of the sender named in its clear deviceId. A fileSend
 *   then goes to SocketProtocol.receiveFile, which reads the rest of the stream; an audioCall to
 *   AudioCallHandler, which keeps the socket for the call; a connectionKeep to ConnectionManager,
 *   which keeps the socket for that peer; anything else to SocketProtocol.dispatchMessage.
 * A container that does not decrypt is dropped and the next packet is read. The socket is closed
 * when the stream ends, unless an audio call took it over.
 */
public final class ClientHandler implements Runnable {

    private String logTag = ClientHandler.class.getName();
    private Socket socket;
    private Context context;

    public ClientHandler(Socket socket, Context context) {
        this.socket = socket;
        this.context = context;
        new Thread(this).start();
    }

    @Override
    public void run() {
        boolean keepSocket = false;
        try {
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            boolean reading = true;
            while (reading) {
                String message = SocketProtocol.readUntilEndTag(inputStream, Constants.endStringsFirstLevel);
                if (Strings.isBlank(message)) {
                    break;
                }
                if (message.endsWith(Constants.HANDSHAKE_1_END)) {
                    HandshakeManager.getInstance().listen(message, inputStream, outputStream);
                    reading = false;
                } else if (message.endsWith(Constants.CONTAINER_END)) {
                    // The sender id travels in clear; the payload is encrypted with the keys held
                    // for that sender.
                    String deviceId = TextHelper.substringBetween(message, Constants.DEVICE_ID_START, Constants.DEVICE_ID_END);
                    byte[] data = SocketProtocol.readDataPayload(message, inputStream);
                    String content = MessageCrypto.decryptToString(deviceId, data, context);
                    if (Strings.isBlank(content)) {
                        continue;
                    }
                    if (content.contains(Constants.FILE_SEND_START)) {
                        SocketProtocol.receiveFile(content, socket, context);
                        reading = false;
                    } else if (content.contains(Constants.AUDIO_CALL_START)) {
                        keepSocket = true;
                        reading = false;
                        AudioCallHandler.getInstance().handle(content, null, socket);
                    } else if (content.contains(Constants.CONNECTION_KEEP_START)) {
                        ConnectionManager.getInstance().keepConnection(deviceId, socket);
                    } else {
                        SocketProtocol.dispatchMessage(content, socket);
                    }
                } else if (message.endsWith(Constants.PING_END) || message.endsWith(Constants.PING_STEALTH_END)
                        || message.endsWith(Constants.PUBLIC_KEY_END)) {
                    SocketProtocol.dispatchMessage(message, socket);
                } else {
                    // The stream ended before any known end tag.
                    break;
                }
            }
        } catch (Throwable t) {
            Logger.error(logTag, "run", t);
        } finally {
            if (!keepSocket) {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

}
