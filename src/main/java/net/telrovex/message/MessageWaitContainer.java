package net.telrovex.message;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Serializable holder of the send queue, saved as messages_wait_container: message id to a map of
 * "message", "send_date" and "device_list" (the receivers that have not confirmed yet).
 */
@Keep
public final class MessageWaitContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, HashMap<String, Object>> messageList;

	public MessageWaitContainer() {
	}

	public LinkedHashMap<String, HashMap<String, Object>> getMessageList() {
		return messageList;
	}

	public void setMessageList(LinkedHashMap<String, HashMap<String, Object>> messageList) {
		this.messageList = messageList;
	}
}
