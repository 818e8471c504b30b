package net.telrovex.network;

import android.content.Context;

import app.text.TextHelper;
import app.util.Logger;
import app.util.Strings;
import app.audiocall.AudioCallManager;
import app.command.AlarmCancelHandler;
import app.command.AlarmHandler;
import app.command.AlarmStopHandler;
import app.command.AlarmStoppedHandler;
import app.command.AppIconRequestHandler;
import app.command.AuthorizedHandler;
import app.command.ClipboardHandler;
import app.command.ContactIconHandler;
import app.command.ContactListHandler;
import app.command.ContactRequestAllHandler;
import app.command.EncryptedIdHandler;
import app.command.FileAcceptedHandler;
import app.command.FileCanceledHandler;
import app.command.FileInfoHandler;
import app.command.FileReceivedHandler;
import app.command.FileRejectedHandler;
import app.command.FileSendHandler;
import app.command.MessageHandler;
import app.command.MessageReplyHandler;
import app.command.NotificationActionHandler;
import app.command.NotificationDismissCommand;
import app.command.NotificationHandler;
import app.command.NotificationRemovedCommand;
import app.command.NotificationReplyCommand;
import app.command.OpenInBrowserCommand;
import app.command.PhoneAnswerHandler;
import app.command.PhoneAnswerHandsFreeHandler;
import app.command.PhoneCallHandler;
import app.command.PhoneDisabledHandler;
import app.command.PhoneEnabledHandler;
import app.command.PhoneHangUpHandler;
import app.command.PhoneMicOffHandler;
import app.command.PhoneMicOnHandler;
import app.command.PhoneRingMuteHandler;
import app.command.PhoneVolumeDownHandler;
import app.command.PhoneVolumeUpHandler;
import app.command.PingHandler;
import app.command.PingReplyHandler;
import app.command.PingStealthHandler;
import app.command.PokeHandler;
import app.command.PublicKeyHandler;
import app.command.RemoteControlDisabledHandler;
import app.command.RemoteControlEnabledHandler;
import app.command.RemoteControlHandler;
import app.command.SendMessagesHandler;
import app.command.SmsAttachmentHandler;
import app.command.SmsAttachmentRequestHandler;
import app.command.SmsDeleteAllCommand;
import app.command.SmsDeleteCommand;
import app.command.SmsListCommand;
import app.command.SmsRequestAllCommand;
import app.command.SmsSendCommand;
import app.command.StatusHandler;
import app.command.StatusRequestHandler;
import app.command.ToastHandler;
import app.protocol.messages.AudioCall;
import app.protocol.messages.MessageCrypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

import net.telrovex.device.Device;
import net.telrovex.file.FileReceiveManager;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

public final class SocketProtocol {
	
	private static String TAG = "net.telrovex.network.f";
	
	// Acknowledgement byte written back after each received file chunk
	public static final byte [] ACK_BYTE = new byte [] {36};

	public static byte [] receiveAudioCallPiece(Device device, DeviceConnection deviceConnection, Context context) throws IOException{
		byte [] bytesData = null;
		
		if(deviceConnection != null){
			InputStream inputStream = deviceConnection.getInput();
			String message = readUntilEndTag(deviceConnection.getInput(), new String[]{"</container>"});
			
			if (message.contains("</container>")){
				
				AudioCallManager.getInstance().addSentBytes(message.length());
				
				String deviceId = TextHelper.substringBetween(message, "<deviceId>", "</deviceId>");
				byte[] bytes = readDataPayload(message, inputStream);
				String messageContent = MessageCrypto.decryptToString(deviceId, bytes, context);
				
				AudioCallManager.getInstance().addSentBytes(bytes.length);
				
				if(messageContent != null){
					String deviceIdReceived = TextHelper.substringBetween(messageContent, "<deviceId>", "</deviceId>");
					if(device.getId().equals(deviceIdReceived) && messageContent.contains("</audioCallPiece>")){
						String dataSize = TextHelper.substringBetween(messageContent, "<dataSize>", "</dataSize>");
						if(Strings.isBlank(dataSize)){
							bytesData = AppUtils.decodeAudioData(TextHelper.substringBetween(messageContent, "<audioCallData>", "</audioCallData>"));
						}else{
							byte [] bytesRaw = readDataPayload(messageContent, inputStream);
							bytesData = MessageCrypto.decryptBytes(deviceId, bytesRaw, context);
							AudioCallManager.getInstance().addSentBytes(bytesRaw.length);
						}						
					}
				}
			}
		}
		
		return bytesData;
	}	
	
	public static boolean requestAudioCall(Device device, DeviceConnection deviceConnection, Context context){
		boolean outcome = false;
		
		try{
			deviceConnection.sendSync(new AudioCall(device.getId(), context).buildPacket());
			InputStream inputStream = deviceConnection.getInput();
			String message = readUntilEndTag(deviceConnection.getInput(), new String[]{"</container>"});
			
			if (message.contains("</container>")){
				String deviceIdCurrent = TextHelper.substringBetween(message, "<deviceId>", "</deviceId>");
				String messageContent = MessageCrypto.decryptToString(deviceIdCurrent, readDataPayload(message, inputStream), context);
				
				if(messageContent != null && messageContent.contains("</audioCallAccepted>")){
					String deviceId = TextHelper.substringBetween(messageContent, "<deviceId>", "</deviceId>");
					if(device.getId().equals(deviceId)){
						outcome = true;
					}					
				}
			}
			
		}catch (Throwable e){}
		
		return outcome;
	}
	
	static void dispatchMessage(String message, Socket socket) {
		if (DeviceUtils.isMinimalMode()){
			routeMinimalMessage(message, socket);
		}else if (DeviceUtils.isStealthMode()){
			routeStealthMessage(message, socket);
		}else{
			routeDefaultMessage(message, socket);
		}
	}

	private static void routeDefaultMessage(String message, Socket socket) {
		if (message.contains("<ping>"))
			PingHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<pingReply>"))
			PingReplyHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<pingStealth>"))
			PingStealthHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("< file>"))
			FileInfoHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<fileAccepted>"))
			FileAcceptedHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<fileRejected>"))
			FileRejectedHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<fileCanceled>"))
			FileCanceledHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<fileReceived>"))
			FileReceivedHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<publicKey>"))
			PublicKeyHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<toast>"))
			ToastHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<message>"))
			MessageHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<messageReply>"))
			MessageReplyHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<sendMeMessages>"))
			SendMessagesHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<authorized>"))
			AuthorizedHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<poke>"))
			PokeHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<notification>"))
			NotificationHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<notificationRemoved>"))
			NotificationRemovedCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<phoneHangUp>"))
			PhoneHangUpHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<phoneAnswer>"))
			PhoneAnswerHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<phoneAnswerHandsFree>"))
			PhoneAnswerHandsFreeHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<phoneRingMute>"))
			PhoneRingMuteHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<phoneMicOn>"))
			PhoneMicOnHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<phoneMicOff>"))
			PhoneMicOffHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<phoneVolumeUp>"))
			PhoneVolumeUpHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<phoneVolumeDown>"))
			PhoneVolumeDownHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<phoneEnabled>"))
			PhoneEnabledHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<phoneDisabled>"))
			PhoneDisabledHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<smsRequestAll>"))
			SmsRequestAllCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<sms>"))
			SmsListCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<smsDeleteAll>"))
			SmsDeleteAllCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<smsDelete>"))
			SmsDeleteCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<smsSend>"))
			SmsSendCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<contactRequestAll>"))
			ContactRequestAllHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<contactAll>"))
			ContactListHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<clipboard>"))
			ClipboardHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<status>"))
			StatusHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<statusRequest>"))
			StatusRequestHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<remoteControlEnabled>"))
			RemoteControlEnabledHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<remoteControlDisabled>"))
			RemoteControlDisabledHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<remoteControl>"))
			RemoteControlHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<openInBrowser>"))
			OpenInBrowserCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<notificationDismiss>"))
			NotificationDismissCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<notificationReply>"))
			NotificationReplyCommand.getInstance().handle(message, null, socket);
		else if (message.contains("<notificationAction>"))
			NotificationActionHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<smsAttachmentRequest>"))
			SmsAttachmentRequestHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<smsAttachment>"))
			SmsAttachmentHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<appIconRequest>"))
			AppIconRequestHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<contactIconRequest>"))
			ContactIconHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<phoneCall>"))
			PhoneCallHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<alarm>"))
			AlarmHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<alarmStop>"))
			AlarmStopHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<alarmStopped>"))
			AlarmStoppedHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<alarmCancel>"))
			AlarmCancelHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<encryptedId>"))
			EncryptedIdHandler.getInstance().handleMessage(message, null, socket);
	}

	private static void routeMinimalMessage(String message, Socket socket) {
		if (message.contains("<ping>"))
			PingHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<pingReply>"))
			PingReplyHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<pingStealth>"))
			PingStealthHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("< file>"))
			FileInfoHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<fileAccepted>"))
			FileAcceptedHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<fileRejected>"))
			FileRejectedHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<fileCanceled>"))
			FileCanceledHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<fileReceived>"))
			FileReceivedHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<publicKey>"))
			PublicKeyHandler.getInstance().digest(message, null, socket);
		else if (message.contains("<toast>"))
			ToastHandler.getInstance().handle(message, null, socket);
	}

	private static void routeStealthMessage(String message, Socket socket) {
		if (message.contains("<ping>"))
			PingHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<pingReply>"))
			PingReplyHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<pingStealth>"))
			PingStealthHandler.getInstance().handleMessage(message, null, socket);
		else if (message.contains("<status>"))
			StatusHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<statusRequest>"))
			StatusRequestHandler.getInstance().handle(message, null, socket);
		else if (message.contains("<publicKey>"))
			PublicKeyHandler.getInstance().digest(message, null, socket);
	}	
	
	@SneakyThrows
	static byte [] readDataPayload(String message, InputStream input){
		int dataSize = -1;
		byte[] bytes = null;
		String dataSizeString = TextHelper.substringBetween(message, "<dataSize>", "</dataSize>");
		try{
			if (!Strings.isBlank(dataSizeString))
				dataSize = Integer.parseInt(dataSizeString);
		}catch (Throwable e2) {
			Logger.error(TAG, "getData",e2);
		}

		if (dataSize > 0){
			int bytesRead = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try{
				byte[] mybytearray = new byte[Math.min(dataSize, 8192)];
				bytesRead = 0;

				while (bytesRead != dataSize){
					int currentBytesRead = input.read(mybytearray, 0, Math.min(mybytearray.length, dataSize - bytesRead));
					if (currentBytesRead == -1){
						bytesRead = -1;
						break;
					}
					baos.write(mybytearray, 0, currentBytesRead);
					bytesRead = bytesRead + currentBytesRead;
				}

				if (bytesRead != -1)
					bytes = baos.toByteArray();
			}finally{
				try{ baos.close(); }catch(Throwable e){}
			}
		}

		return bytes;		
	}
	
	// Reads byte by byte until the data ends with one of the given tags or the stream ends
	@SneakyThrows
	static String readUntilEndTag(InputStream inputR, String [] endTags){
		String stringRead = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			int currentRead;
			boolean fine = false;

			while ((currentRead = inputR.read()) != -1){
				baos.write(currentRead);
				char currentCharRead = (char) currentRead;

				if (currentCharRead == '>'){
					stringRead = new String(baos.toByteArray(), "UTF-8");
					for (int endTagIter = 0; endTagIter < endTags.length; endTagIter++){
						String endTag = endTags[endTagIter];
						if (stringRead.endsWith(endTag)){
							fine = true;
							break;
						}
					}
				}

				if (fine)
					break;
			}
			
			stringRead = new String(baos.toByteArray(), "UTF-8");
		}finally{
			try{ baos.close(); }catch(Throwable t1){}
		}
		
		return stringRead;
	}
	
	public static boolean isAudioCallUnavailable(Device device, DeviceConnection deviceConnection, Context context) {
		boolean outcome = false;
		try{
			byte[] bytes = receiveAudioCallPiece(device, deviceConnection, context);
			
			if(bytes == null){
				outcome = true;
			}
		}catch (Throwable e) {
			outcome = true;
		}
		return outcome;
	}
	
	static void receiveFile(String message, Socket socket, Context context) throws IOException,InvalidAlgorithmParameterException, 
	InvalidKeyException,NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

		String fileId = TextHelper.substringBetween(message, "<fileId>", "</fileId>");

		try{
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			String deviceId = TextHelper.substringBetween(message, "<deviceId>", "</deviceId>");
			boolean bluetooth = DeviceUtils.isBluetoothDevice(deviceId);

			try{
				while (true){
					byte[] bytes = readDataPayload(message, inputStream);

					if (bytes!=null){
						if (!bluetooth){
							outputStream.write(ACK_BYTE);
							outputStream.flush();
						}
					}else{
						break;
					}

					FileSendHandler.getInstance().digest(message, bytes, socket);

					if (!FileReceiveManager.getInstance().isReceiving(fileId))
						break;

					String fileParts = readUntilEndTag(inputStream, Constants.endStringsFirstLevel);
					message = MessageCrypto.decryptToString(deviceId, readDataPayload(fileParts, inputStream), context);

					if (Strings.isBlank(message))
						break;
				}
			}catch(Throwable e){
				if (bluetooth)
				throw e;
				else if (!bluetooth){
					Logger.error(TAG, "receiveFile", e);
					AppUtils.handleReceiveError(context);
				}
			}
		}catch(Throwable e){
			FileReceiveManager.getInstance().abortReceiving(fileId);
			throw e;
		}
	}
	
}
