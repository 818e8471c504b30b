package net.telrovex.file;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * A file transfer as the messages describe it: the offer (file id, folder path, file name, number
 * of elements, size or total size of a folder, phone number for an MMS forward), one part of it
 * (element, part, parts and the data) and the peer's id, name and address. Sizes are -1 when
 * unknown: a single file has no total size and a folder has no size.
 */
@Keep
public final class MyFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileId;
	private String path;
	private String fileName;
	private int elements;
	private int element;
	private double size = -1;
	private double totalSize = -1;
	private long part;
	private long parts;
	private String phoneNumber;
	private transient byte[] data;
	private String deviceId;
	private String deviceName;
	private String receiverDeviceId;
	private String receiverIp;
	private int receiverPort;

	public MyFile() {
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getElements() {
		return elements;
	}

	public void setElements(int elements) {
		this.elements = elements;
	}

	public int getElement() {
		return element;
	}

	public void setElement(int element) {
		this.element = element;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public double getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(double totalSize) {
		this.totalSize = totalSize;
	}

	public long getPart() {
		return part;
	}

	public void setPart(long part) {
		this.part = part;
	}

	public long getParts() {
		return parts;
	}

	public void setParts(long parts) {
		this.parts = parts;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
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

	public String getReceiverDeviceId() {
		return receiverDeviceId;
	}

	public void setReceiverDeviceId(String receiverDeviceId) {
		this.receiverDeviceId = receiverDeviceId;
	}

	public String getReceiverIp() {
		return receiverIp;
	}

	public void setReceiverIp(String receiverIp) {
		this.receiverIp = receiverIp;
	}

	public int getReceiverPort() {
		return receiverPort;
	}

	public void setReceiverPort(int receiverPort) {
		this.receiverPort = receiverPort;
	}
}
