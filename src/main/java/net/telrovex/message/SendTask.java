package net.telrovex.message;

import android.content.Context;

import app.protocol.messages.MessageCrypto;
import app.util.Logger;
import app.util.ScratchBuffers;
import app.util.TemplateParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.utils.AppUtils;

/**
 * Sends the queued messages of the message manager as {@code <message>} to each receiver that has
 * not confirmed yet and is online. With a device id only that receiver is served, with null every
 * one. A receiver stays queued until its {@code <messageReply>} arrives (MessageManager.replyMessage).
 */
final class SendTask implements Runnable {
	private final String TAG = SendTask.class.getName();
	private final MessageManager manager;
	private final String deviceId;

	SendTask(MessageManager manager, String deviceId) {
		this.manager = manager;
		this.deviceId = deviceId;
	}

	@Override
	public void run() {
		// A copy of the queue, so the sending runs without holding the lock.
		List<HashMap<String, Object>> entries = new ArrayList<>();
		synchronized (ScratchBuffers.getInstance().getTertiaryBuffer()) {
			try {
				for (HashMap<String, Object> entry : manager.waitingMessages.values()) {
					HashMap<String, Object> copy = new HashMap<>(entry);
					copy.put("device_list", new ArrayList<>((List<String>) entry.get("device_list")));
					entries.add(copy);
				}
			} catch (Throwable throwable) {
				Logger.error(TAG, "run", throwable);
			}
		}
		for (HashMap<String, Object> entry : entries) {
			MyMessage message = (MyMessage) entry.get("message");
			List<String> receivers = (List<String>) entry.get("device_list");
			if (message == null || receivers == null)
				continue;
			for (String receiverId : receivers) {
				if (deviceId != null && !deviceId.equals(receiverId))
					continue;
				send(message, receiverId);
			}
		}
	} // run

	private void send(MyMessage message, String receiverId) {
		try {
			DeviceManager deviceManager = DeviceManager.getInstance();
			Device device = deviceManager.findDevice(receiverId);
			if (device == null || device.getIp() == null || !deviceManager.isOnline(receiverId))
				return;
			AppUtils.sendPacket(buildPacket(message, receiverId, manager.context), receiverId, device.getIp(), device.getPort());
		} catch (Throwable throwable) {
			Logger.error(TAG, "send", throwable);
		}
	} // send

	private static byte[] buildPacket(MyMessage message, String receiverId, Context context) throws Exception {
		MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();
		String template = "<message>" +
				"<id><?ID?></id>" +
				"<deviceId><?DEVICE_ID?></deviceId>" +
				"<deviceName><?DEVICE_NAME?></deviceName>" +
				"<text><?TEXT?></text>" +
				"<time><?TIME?></time>" +
				"</message>";
		Map<String, Object> params = new HashMap<>();
		params.put("ID", message.getId());
		params.put("DEVICE_ID", myDevice.getId());
		params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
		params.put("TEXT", URLEncoder.encode(message.getText(), "UTF-8"));
		params.put("TIME", message.getTime() != null ? message.getTime().getTime() : System.currentTimeMillis());
		byte[] bytes = new TemplateParser().render(template, params).getBytes("UTF-8");
		return MessageCrypto.buildContainer(myDevice.getId(), receiverId, bytes, context);
	} // buildPacket
}
