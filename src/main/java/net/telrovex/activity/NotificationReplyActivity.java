package net.telrovex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.notification.NotificationSettingsManager;
import net.telrovex.theme.ThemeUtils;

/**
 * Opened from the popup of a notification received from another device that accepts a reply.
 * Extras: deviceId (the source device), notificationMyId (the notification's id there) and
 * notificationText (what the popup showed). The typed text goes back to the source device as a
 * notificationReply, which answers the notification there.
 */
public final class NotificationReplyActivity extends AppCompatActivity {

    private final String logTag = NotificationReplyActivity.class.getName();

    private String deviceId;
    private String notificationMyId;
    private EditText replyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The chosen app theme (light, dark, black) must be set before the views are made.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        try {
            setContentView(ResourceUtils.getLayoutId("activity_notification_reply", this));
            deviceId = getIntent().getStringExtra("deviceId");
            notificationMyId = getIntent().getStringExtra("notificationMyId");
            String notificationText = getIntent().getStringExtra("notificationText");

            TextView textView = findViewById(ResourceUtils.getViewId("notificationReplyNotificationText", this));
            textView.setText(Strings.nullToEmpty(notificationText).trim());
            replyText = findViewById(ResourceUtils.getViewId("notificationReplyText", this));

            findViewById(ResourceUtils.getViewId("notificationReplySend", this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReply();
                }
            });
            findViewById(ResourceUtils.getViewId("notificationReplyCancel", this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Throwable e) {
            Logger.error(logTag, "onCreate", e);
        }
    }

    /**
     * An empty reply is not sent. The packet goes out on its own thread, because sending opens a
     * network connection.
     */
    private void sendReply() {
        final String text = replyText.getText().toString();
        if (Strings.isBlank(text)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationSettingsManager.getInstance().sendReply(text, notificationMyId, deviceId);
            }
        }).start();
        finish();
    }
}
