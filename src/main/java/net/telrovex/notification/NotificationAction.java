package net.telrovex.notification;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * A notification button, known by its title only. It travels to the actions screen as part of a
 * Serializable Intent extra, and back to the source device as the text of a notificationAction.
 */
@Keep
public final class NotificationAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;

    public NotificationAction() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
