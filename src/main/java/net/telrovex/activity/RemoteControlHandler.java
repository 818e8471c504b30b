package net.telrovex.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Date;

import net.telrovex.setting.Preference;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import app.ui.ResourceUtils;
import app.util.UiUtils;

/**
 * Drives one mouse pad, a left and a right button and a text box, and turns their touches and keys
 * into command strings sent through remoteConnection.
 */
public final class RemoteControlHandler {
    /**
     * Set by the mouse pad from ACTION_DOWN until ACTION_UP, so both click buttons ignore touches
     * while a finger is on the pad.
     */
    private boolean dragging;
    private RemoteControlActivity activity;
    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * True between the "-14" sent by startLeftClickHold and the "-13" sent by releaseLeftClick;
     * the left button is dimmed for that whole span.
     */
    private boolean leftClickHeld = false;
    private RemoteControlController remoteConnection;

    public RemoteControlHandler(RemoteControlActivity activity, RemoteControlController remoteConnection) {
        this.activity = activity;
        this.remoteConnection = remoteConnection;
    }

    /**
     * Switches to the touch pad and shows the button that reopens the text input. Unlike
     * showTextInput, it does not change the stored keyboard preference.
     */
    private void showTouchPad() {
        remoteConnection.setKeyboardShown(false);
        final View mousePadContainer = activity.findViewById(ResourceUtils.getViewId("touchPadContainer", activity));
        mousePadContainer.setVisibility(View.GONE);
        activity.findViewById(ResourceUtils.getViewId("keyboard", activity)).setVisibility(View.VISIBLE);
        activity.findViewById(ResourceUtils.getViewId("textContainer", activity)).setVisibility(View.GONE);
        remoteConnection.markKeyboardOpened();
        mousePadContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Stores showKeyboardRC as true, so the next initControls opens the text input unless
     * showRemoteRC is set.
     */
    private void showTextInput() {
        remoteConnection.setKeyboardShown(true);
        activity.findViewById(ResourceUtils.getViewId("keyboard", activity)).setVisibility(View.GONE);
        activity.findViewById(ResourceUtils.getViewId("textContainer", activity)).setVisibility(View.VISIBLE);
        activity.findViewById(ResourceUtils.getViewId("rcInputText", activity)).requestFocus();
        SettingsManager2.getInstance().getPreference().setShowKeyboardRC(true);
    }

    /**
     * Dims the left button to 0.54 alpha to mark the hold. releaseLeftClick restores it to 1.
     */
    private void startLeftClickHold() {
        View leftClickButton = activity.findViewById(ResourceUtils.getViewId("mouseLeftClick", activity));
        leftClickButton.setAlpha(0.54f);
        leftClickHeld = true;
        remoteConnection.sendTextWithCursor("-14", 0, 0);
    }

    private void bindTextInput() {
        final AppCompatEditText inputText = activity.findViewById(ResourceUtils.getViewId("rcInputText", activity));
        inputText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (remoteConnection.getDevice() == null || !remoteConnection.getDevice().isOnline()) {
                    remoteConnection.showSelectDeviceMessage();
                    return true;
                }
                // Acts only on key-up, so each press sends at most one command.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    String text = inputText.getText().toString();
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        remoteConnection.sendTextWithEnter(text, true);
                        inputText.setText("");
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        remoteConnection.sendText("-11");
                    }
                }
                return event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        ImageButton smsSend = activity.findViewById(ResourceUtils.getViewId("textSend", activity));
        smsSend.setOnClickListener(new View.OnClickListener() {
            // Same device check as the key listener. The button sends with false where Enter sends
            // with true, and both clear the box afterwards.
            @Override
            public void onClick(View view) {
                if (remoteConnection.getDevice() == null || !remoteConnection.getDevice().isOnline()) {
                    remoteConnection.showSelectDeviceMessage();
                    return;
                }
                String text = inputText.getText().toString();
                remoteConnection.sendTextWithEnter(text, false);
                inputText.setText("");
            }
        });
    }

    /**
     * Listeners are bound before the initial view is picked. The touch pad wins whenever
     * showRemoteRC is set or showKeyboardRC is off.
     */
    private void initControls() {
        final Preference preference = SettingsManager2.getInstance().getPreference();
        bindTextInput();
        bindTouchListeners();
        if (!preference.isShowKeyboardRC() || preference.isShowRemoteRC()) {
            showTouchPad();
        } else {
            showKeyboard();
        }
        activity.findViewById(ResourceUtils.getViewId("keyboard", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard();
            }
        });
    }

    private void bindTouchListeners() {
        activity.findViewById(ResourceUtils.getViewId("mousePad", activity)).setOnTouchListener(new View.OnTouchListener() {
            private int lastX = -1;
            private int lastY = -1;
            private int downX = -1;
            private int downY = -1;
            private boolean twoFingers = false;
            // Starting 1000 ms in the past lets the first move pass the 25 ms throttle.
            private long lastMoveTime = new Date().getTime() - 1000;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                long now = new Date().getTime();
                // Moves less than 25 ms apart neither send nor update lastX/lastY, so their travel
                // is added to the next accepted delta.
                boolean moved = (now - lastMoveTime) > 25;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // -1 marks "no previous point", so the first accepted move after a touch
                        // only records a position.
                        lastX = -1;
                        lastY = -1;
                        downX = x;
                        downY = y;
                        twoFingers = false;
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dragging = true;
                        // Only moves set twoFingers. ACTION_UP keeps the value from the last move,
                        // which decides between "-2" and "-3".
                        twoFingers = event.getPointerCount() == 2;
                        if (lastX != -1 && lastY != -1 && moved) {
                            if (!twoFingers) {
                                float xSend = x - lastX;
                                float ySend = y - lastY;
                                if (xSend != 0 || ySend != 0) {
                                    // Gain of 1.3, then truncated toward zero: a 10 px move sends
                                    // 13, a 1 px move sends 1, a -3 px move sends -3.
                                    xSend = xSend * 1.3F;
                                    ySend = ySend * 1.3F;
                                    remoteConnection.sendTextWithCursor("-1", (int) xSend, (int) ySend);
                                }
                            } else if (twoFingers) {
                                int diffX = Math.abs(x - lastX);
                                int diffY = Math.abs(y - lastY);
                                // The dominant axis picks the scroll direction and only its size
                                // is sent. Equal diffs send nothing.
                                if (diffX < diffY) {
                                    if (y - lastY < 0) {
                                        remoteConnection.sendTextWithCursor("-5", 0, diffY);
                                    } else {
                                        remoteConnection.sendTextWithCursor("-4", 0, diffY);
                                    }
                                } else if (diffY < diffX) {
                                    if (x - lastX < 0) {
                                        remoteConnection.sendTextWithCursor("-6", diffX, 0);
                                    } else {
                                        remoteConnection.sendTextWithCursor("-7", diffX, 0);
                                    }
                                }
                            }
                        }
                        if (moved) {
                            lastX = x;
                            lastY = y;
                            lastMoveTime = now;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        int diffX = Math.abs(x - downX);
                        int diffY = Math.abs(y - downY);
                        // Counts as a tap only if the finger ends within 10 px of where it went
                        // down on both axes.
                        if (diffX < 10 && diffY < 10) {
                            AppUtils.vibrate(20, activity);
                            if (!twoFingers) {
                                // While a hold is active, a tap on the pad ends the hold instead
                                // of sending a click.
                                if (leftClickHeld) {
                                    releaseLeftClick();
                                } else {
                                    remoteConnection.sendTextWithCursor("-2", 0, 0);
                                }
                            } else if (twoFingers) {
                                remoteConnection.sendTextWithCursor("-3", 0, 0);
                            }
                        }
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        break;
                }
                return true;
            }
        });
        final View mouseLeftButton = activity.findViewById(ResourceUtils.getViewId("mouseLeftClick", activity));
        mouseLeftButton.setOnTouchListener(new View.OnTouchListener() {
            private boolean pendingClick = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (dragging) {
                    // Returning false lets the view's own click and long-click handling run.
                    return false;
                }
                // While held, taps go to the OnClickListener to release. Clearing pendingClick
                // stops the up event that follows a long press from also sending "-2".
                if (leftClickHeld) {
                    pendingClick = false;
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pendingClick = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pendingClick) {
                            UiUtils.pulseAlpha(v, 100L, activity);
                            AppUtils.vibrate(20, activity);
                            remoteConnection.sendTextWithCursor("-2", 0, 0);
                        }
                        pendingClick = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        mouseLeftButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press toggles the hold. Returning true keeps the view's click from also
                // firing after a long press.
                if (!leftClickHeld) {
                    startLeftClickHold();
                } else {
                    releaseLeftClick();
                }
                return true;
            }
        });
        mouseLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickHeld) {
                    releaseLeftClick();
                }
            }
        });
        activity.findViewById(ResourceUtils.getViewId("mouseRightClick", activity)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (dragging) {
                        return true;
                    }
                    UiUtils.pulseAlpha(v, 100L, activity);
                    AppUtils.vibrate(20, activity);
                    remoteConnection.sendTextWithCursor("-3", 0, 0);
                }
                return true;
            }
        });
    }

    /**
     * Sends "-13" before resetting the alpha and the flag.
     */
    private void releaseLeftClick() {
        View leftClickButton = activity.findViewById(ResourceUtils.getViewId("mouseLeftClick", activity));
        remoteConnection.sendTextWithCursor("-13", 0, 0);
        leftClickButton.setAlpha(1f);
        leftClickHeld = false;
    }

    public void start() {
        initControls();
    }

    void showKeyboard() {
        if (activity == null) {
            return;
        }
        // Removes the previous listener so repeated calls do not stack listeners on the layout.
        if (layoutChangeListener != null) {
            View currentScroll = activity.findViewById(ResourceUtils.getViewId("remoteInputMainLayout", activity));
            currentScroll.removeOnLayoutChangeListener(layoutChangeListener);
        }
        AppCompatEditText inputText = activity.findViewById(ResourceUtils.getViewId("rcInputText", activity));
        inputText.requestFocus();
        AppUtils.showSoftKeyboard(activity);
        showTextInput();
        // The layout listener is attached in a later main-thread message, not during this call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View contentView = activity.findViewById(ResourceUtils.getViewId("remoteInputMainLayout", activity));
                        layoutChangeListener = new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // Layout changes are ignored unless remoteControls is visible.
                                if (activity.findViewById(ResourceUtils.getViewId("remoteControls", activity)).getVisibility() != View.VISIBLE) {
                                    return;
                                }
                                // A height change of more than 200px means the soft keyboard was opened or closed
                                boolean isKeyboardShown = oldBottom > bottom && (oldBottom - bottom) > 200;
                                if (isKeyboardShown) {
                                    showTextInput();
                                } else {
                                    boolean isKeyboardHidden = oldBottom < bottom && (bottom - oldBottom) > 200;
                                    if (isKeyboardHidden) {
                                        showTouchPad();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // After 1.5 s, the keyboard button is hidden if the
                                                    // keyguard is in restricted input mode. Sleep
                                                    // interruptions are ignored.
                                                    Thread.sleep(1500L);
                                                } catch (Throwable ignored) {
                                                }
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        View buttonLayout = activity.findViewById(ResourceUtils.getViewId("keyboard", activity));
                                                        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                                                        if (keyguardManager.inKeyguardRestrictedInputMode()) {
                                                            buttonLayout.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                }
                            }
                        };
                        contentView.addOnLayoutChangeListener(layoutChangeListener);
                    }
                });
            }
        }).start();
    }
}
