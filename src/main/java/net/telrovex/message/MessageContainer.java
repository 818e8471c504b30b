package net.telrovex.message;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable holder of the message history, saved as messages_container. The list is null until
 * setMessageList is called.
 */
@Keep
public final class MessageContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<MyMessage> messageList;

	public MessageContainer() {
	}

	public ArrayList<MyMessage> getMessageList() {
		return messageList;
	}

	public void setMessageList(ArrayList<MyMessage> messageList) {
		this.messageList = messageList;
	}
}
