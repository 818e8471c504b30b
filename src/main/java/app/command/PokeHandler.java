package app.command;

import android.content.Context;

import app.base.AppContext;
import app.base.BaseActivity;
import app.text.TextHelper;
import app.ui.ResourceUtils;
import app.util.Logger;

import java.net.Socket;
import java.util.Date;

import net.telrovex.device.Device;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.ConnectionServer;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

public final class PokeHandler {
    private static final PokeHandler instance = new PokeHandler();

    private PokeHandler() {
    }

    public static PokeHandler getInstance() {
        return instance;
    }

    private final String tag = PokeHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();
    protected Context context;

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</poke>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    if (!deviceId.equals(net.telrovex.device.DeviceManager2.getInstance().getLocalDevice().getId())
                            && !net.telrovex.device.DeviceManager.getInstance().isBanned(deviceId)) {
                        boolean pokesAuthorized = net.telrovex.setting.SettingsManager2.getInstance().getSettings().isPokesAuthorized();
                        boolean pokesUnauthorized = net.telrovex.setting.SettingsManager2.getInstance().getSettings().isPokesUnauthorized();
                        boolean authorized = net.telrovex.device.DeviceManager.getInstance().isAuthorized(deviceId);
                        boolean response = pokesAuthorized && authorized || pokesUnauthorized && !authorized;
                        if (response) {
                            String deviceName = net.telrovex.device.DeviceManager.getInstance().getDisplayName(deviceId);
                            String text = ResourceUtils.getString("poke_text", context);
                            BaseActivity activity = (BaseActivity) AppContext.getInstance().getActivity();
                            boolean show = activity == null || !activity.active;
                            if (show) {
                                if (net.telrovex.setting.SettingsManager2.getInstance().getSettings().isNotifications()) {
                                    AppUtils.showNotification(context, deviceName, deviceName + " " + text, text, false);
                                }
                            }
                            MyMessage myMessage = new MyMessage();
                            myMessage.setText("\"" + deviceName + "\" " + text);
                            myMessage.setId(TextHelper.substringBetween(message, "<id>", "</id>"));
                            myMessage.setDeviceId(deviceId);
                            myMessage.setDeviceName(deviceName);
                            myMessage.setReceivedTime(new Date());
                            myMessage.setType(Constants.PokeKind.Poke.getCode());
                            Device device = net.telrovex.device.DeviceManager.getInstance().findDevice(deviceId);
                            // a sender that is not listed yet is taken to use this app's port
                            MessageManager.getInstance().addSentMessage(myMessage, client.getInetAddress(), device != null ? device.getPort() : ConnectionServer.getInstance().getPort());
                        }
                        AppUtils.signalPoke(context);
                    }
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }

    public void setContext(Context value) {
        if (this.context == null) {
            this.context = value;
        }
    }
}
