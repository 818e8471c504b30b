package net.telrovex.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.notification.NotificationAction;
import net.telrovex.notification.NotificationSettingsManager;
import net.telrovex.theme.ThemeUtils;

/**
 * Opened from the popup of a notification received from another device that has buttons. Lists
 * the buttons (extra notificationActions, an ArrayList of NotificationAction); the chosen one goes
 * back to the source device (extras deviceId, notificationMyId) as a notificationAction, which
 * presses the button of the same title there.
 */
public final class NotificationActionsActivity extends AppCompatActivity {

    private final String logTag = NotificationActionsActivity.class.getName();

    private String deviceId;
    private String notificationMyId;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // The chosen app theme (light, dark, black) must be set before the views are made.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        try {
            setContentView(ResourceUtils.getLayoutId("activity_notification_actions", this));
            deviceId = getIntent().getStringExtra("deviceId");
            notificationMyId = getIntent().getStringExtra("notificationMyId");
            String notificationText = getIntent().getStringExtra("notificationText");
            ArrayList<NotificationAction> actions = (ArrayList<NotificationAction>) getIntent().getSerializableExtra("notificationActions");

            TextView textView = findViewById(ResourceUtils.getViewId("notificationActionsNotificationText", this));
            textView.setText(Strings.nullToEmpty(notificationText).trim());

            ViewGroup container = findViewById(ResourceUtils.getViewId("notificationActionsContainer", this));
            LayoutInflater inflater = LayoutInflater.from(this);
            if (actions != null) {
                for (final NotificationAction action : actions) {
                    Button button = (Button) inflater.inflate(ResourceUtils.getLayoutId("notification_action_button", this), container, false);
                    button.setText(action.getText());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendAction(action.getText());
                        }
                    });
                    container.addView(button);
                }
            }

            findViewById(ResourceUtils.getViewId("notificationActionsCancel", this)).setOnClickListener(new View.OnClickListener() {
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
     * The packet goes out on its own thread, because sending opens a network connection.
     */
    private void sendAction(final String actionText) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationSettingsManager.getInstance().sendAction(notificationMyId, actionText, deviceId);
            }
        }).start();
        finish();
    }
}
