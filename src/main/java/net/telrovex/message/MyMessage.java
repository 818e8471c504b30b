package net.telrovex.message;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.telrovex.notification.MyNotification;

/**
 * One entry of the message list: a text, a sent or received file or folder (its local path is the
 * text), a poke, an audio-call log line or a mirrored notification. type is a PokeKind code (own,
 * foreign, poke). Stored in messages_container and, while receivers have not confirmed, in
 * messages_wait_container.
 */
@Keep
public final class MyMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String text;
	private String subText;
	private String deviceId;
	private String deviceName;
	private String receiverName;
	private List<String> receiverDeviceIdList;
	private Date time;
	private Date receivedTime;
	private int type;
	private boolean send;
	private boolean pinned;
	private boolean file;
	private boolean directory;
	private boolean image;
	private boolean audioCall;
	private String size;
	private MyNotification myNotification;

	public MyMessage() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSubText() {
		return subText;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public List<String> getReceiverDeviceIdList() {
		return receiverDeviceIdList;
	}

	public void setReceiverDeviceIdList(List<String> receiverDeviceIdList) {
		this.receiverDeviceIdList = receiverDeviceIdList;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Date getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(Date receivedTime) {
		this.receivedTime = receivedTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isSend() {
		return send;
	}

	public void setSend(boolean send) {
		this.send = send;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public boolean isAudioCall() {
		return audioCall;
	}

	public void setAudioCall(boolean audioCall) {
		this.audioCall = audioCall;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public MyNotification getMyNotification() {
		return myNotification;
	}

	public void setMyNotification(MyNotification myNotification) {
		this.myNotification = myNotification;
	}

	/**
	 * A mirrored notification entry is one that carries its notification.
	 */
	public boolean isNotification() {
		return myNotification != null;
	}
}
