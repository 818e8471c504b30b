/*
 * Runs an accessibility service that watches focused editable text fields and, on a long press or
 * a selection change in one, shows a small floating panel at the top end of the screen with paste,
 * copy and clipboard-history actions for that field. Events enter through onAccessibilityEvent,
 * pass the device, version and setting checks, and reach handleTextEvent. That method either calls
 * showActions, which binds the buttons to the field's node, text and selection, or calls
 * hideActions. The single overlayView, built by createWindow and dropped by removeWindow, is
 * shared by all these methods, and lastText carries the field text from one event to the next. The
 * overlay is started only after the license check in onServiceConnected passes.
 */
package net.telrovex.clipboard;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ResourceUtils;
import app.ui.ResultCallback;
import app.util.Logger;
import app.util.Strings;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import net.telrovex.activity.LicenseManager;
import net.telrovex.activity.MyClipboardHistoryActivity;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.DeviceUtils;
import net.telrovex.utils.MyLanguage;

public final class AccessibilityListenerClips extends AccessibilityService {

    /**
     * Tag passed to Logger with each caught error.
     */
    private final String logTag = AccessibilityListenerClips.class.getName();

    /**
     * Root of the overlay window; it is null while no window is attached, which showActions checks
     * so it can rebuild the window on demand.
     */
    private FrameLayout overlayView;

    /**
     * Field text seen at the previous long click or selection change; handleTextEvent compares it
     * with the new text to tell a text edit from a plain cursor move, and createWindow resets it
     * to null.
     */
    private String lastText;

    /**
     * Builds and attaches the overlay when there is none or when recreate is true, and otherwise
     * does nothing; it is synchronized with removeWindow so overlayView is not swapped while the
     * other method runs. Any failure is logged and the service keeps running.
     */
    private synchronized void createWindow(boolean recreate) {
        try {
            if (overlayView == null || recreate) {
                MyLanguage.set(this);
                ThemeUtils.applyTheme(this);
                lastText = null;
                WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // An accessibility overlay window can be added by the service itself, without the
                // separate permission to draw over other apps.
                params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                params.format = PixelFormat.TRANSLUCENT;
                // Not focusable, so the panel never takes input focus and the field being edited
                // keeps the keyboard.
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.END|Gravity.TOP;
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                overlayView = new FrameLayout(this);
                inflater.inflate(ResourceUtils.getLayoutId("accessibility_clips_container", overlayView.getContext()), overlayView);
                // The actions panel and the clips list both start hidden, so a fresh window shows
                // only the title bar and its arrows until showActions runs.
                overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionsMainContainer", overlayView.getContext())).setVisibility(View.GONE);
                overlayView.findViewById(ResourceUtils.getViewId("accessibilityClipsContainer", overlayView.getContext())).setVisibility(View.GONE);
                var service = this;
                // A long press on the title opens the full history screen; NEW_TASK is required
                // because the start comes from a service rather than an activity.
                overlayView.findViewById(ResourceUtils.getViewId("titleContainer", overlayView.getContext())).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent(service, MyClipboardHistoryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.startActivity(intent);
                        return true;
                    }
                });
                // The up arrow collapses the panel until only the down arrow is left.
                overlayView.findViewById(ResourceUtils.getViewId("arrowUp", overlayView.getContext())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View titleContainer = overlayView.findViewById(ResourceUtils.getViewId("titleContainer", overlayView.getContext()));
                        View arrowUp = overlayView.findViewById(ResourceUtils.getViewId("arrowUp", overlayView.getContext()));
                        View arrowDown = overlayView.findViewById(ResourceUtils.getViewId("arrowDown", overlayView.getContext()));
                        View close = overlayView.findViewById(ResourceUtils.getViewId("close", overlayView.getContext()));
                        View actionsContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionsContainer", overlayView.getContext()));
                        titleContainer.setVisibility(View.GONE);
                        actionsContainer.setVisibility(View.GONE);
                        arrowUp.setVisibility(View.GONE);
                        close.setVisibility(View.GONE);
                        arrowDown.setVisibility(View.VISIBLE);
                    }
                });
                // The down arrow brings back the title, the actions, the up arrow and the close
                // button.
                overlayView.findViewById(ResourceUtils.getViewId("arrowDown", overlayView.getContext())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View titleContainer = overlayView.findViewById(ResourceUtils.getViewId("titleContainer", overlayView.getContext()));
                        View arrowUp = overlayView.findViewById(ResourceUtils.getViewId("arrowUp", overlayView.getContext()));
                        View arrowDown = overlayView.findViewById(ResourceUtils.getViewId("arrowDown", overlayView.getContext()));
                        View close = overlayView.findViewById(ResourceUtils.getViewId("close", overlayView.getContext()));
                        View actionsContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionsContainer", overlayView.getContext()));
                        arrowDown.setVisibility(View.GONE);
                        titleContainer.setVisibility(View.VISIBLE);
                        actionsContainer.setVisibility(View.VISIBLE);
                        arrowUp.setVisibility(View.VISIBLE);
                        close.setVisibility(View.VISIBLE);
                    }
                });
                // The left arrow leaves the clips list and returns to the actions; removing the
                // adapter releases the list built by showClipsList.
                overlayView.findViewById(ResourceUtils.getViewId("arrowLeft", overlayView.getContext())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View arrowLeft = overlayView.findViewById(ResourceUtils.getViewId("arrowLeft", overlayView.getContext()));
                        View arrowUp = overlayView.findViewById(ResourceUtils.getViewId("arrowUp", overlayView.getContext()));
                        View actionsContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionsContainer", overlayView.getContext()));
                        View clipsContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityClipsContainer", overlayView.getContext()));
                        RecyclerView clipsRecycler = overlayView.findViewById(ResourceUtils.getViewId("accessibilityClipsRecycler", overlayView.getContext()));
                        arrowLeft.setVisibility(View.GONE);
                        clipsContainer.setVisibility(View.GONE);
                        actionsContainer.setVisibility(View.VISIBLE);
                        arrowUp.setVisibility(View.VISIBLE);
                        clipsRecycler.setAdapter(null);
                    }
                });
                // Close tears the window down and builds a new one, which puts every view back in
                // its starting state and clears lastText.
                overlayView.findViewById(ResourceUtils.getViewId("close", overlayView.getContext())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccessibilityListenerClips.this.removeWindow();
                        AccessibilityListenerClips.this.createWindow(false);
                    }
                });
                windowManager.addView(overlayView, params);
            }
        } catch (Throwable e) {
            Logger.error(logTag, "createWindow", e);
        }
    }

    /**
     * Acts only while the actions panel is visible: it detaches the three action listeners and
     * then fades the panel. Clearing the listeners first means a tap during the fade can no longer
     * paste or copy with old node data.
     */
    private void hideActions() {
        if (overlayView != null) {
            View mainContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionsMainContainer", overlayView.getContext()));
            if (mainContainer.getVisibility() == View.VISIBLE) {
                ImageButton previousButton = (ImageButton) overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionPaste", overlayView.getContext()));
                previousButton.setOnClickListener(null);
                ImageButton nextButton = (ImageButton) overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionCopy", overlayView.getContext()));
                nextButton.setOnClickListener(null);
                ImageButton addButton = (ImageButton) overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionHistory", overlayView.getContext()));
                addButton.setOnClickListener(null);
                UiUtils.animateAlpha(0.0f, 150, mainContainer);
                final View actionsMainContainer = mainContainer;
                final RecyclerView clipsRecycler = overlayView.findViewById(ResourceUtils.getViewId("accessibilityClipsRecycler", overlayView.getContext()));
                // hide once the fade-out is over, unless the actions were shown again meanwhile
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The wait runs off the main thread so the UI stays responsive; an
                            // interrupted sleep just ends the wait early.
                            Thread.sleep(200);
                        } catch (Throwable e) {
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                // showActions sets alpha back to exactly 1.0 when it reopens the
                                // panel, so that value marks a panel that was shown again and must
                                // stay visible.
                                if (actionsMainContainer.getAlpha() == 1.0f)
                                    return;
                                actionsMainContainer.setVisibility(View.GONE);
                                clipsRecycler.setAdapter(null);
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Registers this service with AutoStarter, initializes AutoStarter with the application
     * context, and forces a fresh window even if one already exists.
     */
    private void startOverlay() {
        AutoStarter.getInstance().setAccessibilityListenerClips(this);
        AutoStarter.getInstance().initialize(getApplicationContext());
        createWindow(true);
    }

    /**
     * handleTextEvent hides the panel only when this setting is on; with it off, the panel stays
     * until it is closed by hand.
     */
    private boolean isAutoCloseEnabled() {
        return SettingsManager2.getInstance().getSettings().isAutoCloseClipPopup();
    }

    /**
     * Writes newText into the field through ACTION_SET_TEXT, replacing the selection when both
     * bounds are known and appending otherwise. The node, text and bounds are the ones captured
     * when the actions were shown and are not read again. Example: for text "hello" with start 2
     * and end 4 the result is "he" + newText + "o"; with the cursor at the end, start and end both
     * 5, the whole text is kept and newText is appended.
     */
    private void pasteText(AccessibilityNodeInfo inputNode, String currentText, int start, int end, String newText) {
        // A bound of -1 means the node reports no selection.
        if (start != -1 && end != -1) {
            // end can be larger than the length of the text minus 1
            currentText = (start == currentText.length() ? currentText : currentText.substring(0, Math.min(start, currentText.length() - 1)))
                    + newText
                    + (currentText.length() == end ? "" : currentText.substring(Math.min(currentText.length() - 1, end)));
        } else {
            // the current text is kept only when it can be told apart from the hint
            boolean replaceHint;
            // getHintText exists only from API 26, so older versions cannot make this comparison
            // and take the else path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence hint = inputNode.getHintText();
                if (hint != null && currentText.equals(hint.toString())) {
                    replaceHint = true;
                } else {
                    replaceHint = false;
                }
            } else {
                // Below API 26 the current text is always discarded, and the field ends up holding
                // only newText.
                replaceHint = true;
            }
            // Example: an empty field whose node reports its hint "Search" as its text becomes
            // just newText, while a field holding "abc" under another hint becomes "abc" +
            // newText.
            currentText = (replaceHint ? "" : currentText) + newText;
        }
        if (currentText != null) {
            Bundle arguments = new Bundle();
            arguments.putString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, currentText);
            inputNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
        }
    }

    /**
     * Decides for each event whether to show the actions for a text field or to hide them. Only a
     * node whose class name contains "EditText" and that is both editable and focused can open the
     * panel.
     */
    @SuppressLint("WrongConstant")
    private void handleTextEvent(AccessibilityEvent event) {
        try {
            AccessibilityNodeInfo node = event.getSource();
            boolean autoHide = false;
            if (node != null
                    && node.getClassName() != null
                    && node.getClassName().toString().contains("EditText")
                    && node.isEditable()
                    && node.isFocused()) {
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
                        ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    String inputText = "";
                    // Text is read only when the event carries exactly one entry; otherwise it
                    // stays empty.
                    if (event.getText().size() == 1) {
                        inputText = event.getText().get(0).toString();
                    }
                    // The first event after a reset, when lastText is null, always shows the
                    // actions.
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED &&
                            !inputText.equals(lastText) && lastText != null) {
                        // the selection changed together with the text: hide instead of showing the actions
                        autoHide = true;
                    } else {
                        // A long click always shows the actions, even when the text has changed.
                        showActions(node, inputText, node.getTextSelectionStart(), node.getTextSelectionEnd());
                    }
                    lastText = inputText;
                } else {
                    // Any other event type from the field, such as typing, is a reason to hide.
                    autoHide = true;
                }
            } else if (event.getWindowId() == -1 || event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                // Events from outside an editable field hide the panel only when they have no
                // window id or are plain clicks.
                autoHide = true;
            }
            // Both conditions must hold, so with auto-close off, lastText is also left as it is.
            if (isAutoCloseEnabled() && autoHide) {
                hideActions();

                // the last text is kept across text and selection changes
                if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                        &&
                        event.getEventType() != AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED
                ) {
                    lastText = null;
                }
            }

        } catch (Throwable e) {
            // Any failure while handling an event is logged and the event is dropped.
            Logger.error(logTag, "posted", e);
        }
    }

    /**
     * Posts the teardown to the main thread, where the overlay's views live, and unregisters this
     * service from AutoStarter before the window is removed.
     */
    private void stopOverlay() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    AutoStarter.getInstance().setAccessibilityListenerClips(null);
                    AccessibilityListenerClips.this.removeWindow();
                } catch (Throwable e) {
                    Logger.error(logTag, "remove", e);
                }
            }
        });
    }

    /**
     * Detaches the overlay and nulls the field so the next showActions or createWindow builds a
     * new window; it does nothing when no window exists and logs any failure.
     */
    private synchronized void removeWindow() {
        try {
            if (overlayView != null) {
                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        } catch (Throwable e) {
            Logger.error(logTag, "removeWindow", e);
        }
    }

    /**
     * Fills the history list from ClipboardController's clips, copying only each clip's text into
     * new MyClip objects, so the list holds copies rather than the stored clips; their index and
     * pinned flag keep default values.
     */
    private void showClipsList(final AccessibilityNodeInfo node, final String currentText, final int start, final int end) {
        List<MyClip> clips = ClipboardController.getInstance().getClips();
        List<MyClip> menuClips = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            MyClip clip = new MyClip();
            clip.setText(clips.get(i).getText());
            menuClips.add(clip);
        }
        RecyclerView clipsRecycler = overlayView.findViewById(ResourceUtils.getViewId("accessibilityClipsRecycler", overlayView.getContext()));
        View noClipsInfo = overlayView.findViewById(ResourceUtils.getViewId("accessibilityNoClipsInfo", overlayView.getContext()));

        // An empty history shows the info view instead of the list.
        if (menuClips.size() == 0) {
            clipsRecycler.setVisibility(View.GONE);
            noClipsInfo.setVisibility(View.VISIBLE);
        } else {
            noClipsInfo.setVisibility(View.GONE);
            clipsRecycler.setVisibility(View.VISIBLE);
            // Picking a clip pastes its text, passed as the callback's object, at the selection
            // captured when the actions were shown, and then hides the panel.
            ClipAdapter adapter = new ClipAdapter(menuClips, overlayView, new ResultCallback() {
                @Override
                public void onResult(int index, Object object) {
                    AccessibilityListenerClips.this.pasteText(node, currentText, start, end, (String) object);
                    AccessibilityListenerClips.this.hideActions();
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            clipsRecycler.setLayoutManager(layoutManager);
            clipsRecycler.setAdapter(adapter);
        }
    }

    /**
     * Binds the copy button so it adds the selected part of the captured text to
     * ClipboardController; a blank selection is not added, and the panel is hidden either way.
     * Example: for "hello", start 1 and end 3 copy "el", and end 5, equal to the length, copies
     * "ello".
     */
    private void setCopyAction(AccessibilityNodeInfo node, String text, int start, int end) {
        ImageButton copyButton = (ImageButton) overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionCopy", overlayView.getContext()));
        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // An empty selection copies nothing.
                    if (start != end) {
                        String selectedText = (text.length() == end ? text.substring(start) :
                                text.substring(start, Math.min(text.length() - 1, end)));
                        if (!Strings.isBlank(selectedText)) {
                            ClipboardController.getInstance().addClip(selectedText);
                        }
                    }
                    hideActions();
                } catch (Throwable e) {
                    Logger.error(logTag, "setCopyAction", e);
                }
            }
        });
    }

    /**
     * Binds the history button so it swaps the actions for the clips list, with the left arrow as
     * the way back, and fills that list through showClipsList using the captured node, text and
     * selection.
     */
    private void setHistoryAction(AccessibilityNodeInfo node, String text, int start, int end) {
        ImageButton historyButton = (ImageButton) overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionHistory", overlayView.getContext()));
        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    View arrowUp = overlayView.findViewById(ResourceUtils.getViewId("arrowUp", overlayView.getContext()));
                    View arrowLeft = overlayView.findViewById(ResourceUtils.getViewId("arrowLeft", overlayView.getContext()));
                    View actionsContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionsContainer", overlayView.getContext()));
                    View clipsContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityClipsContainer", overlayView.getContext()));
                    actionsContainer.setVisibility(View.GONE);
                    arrowUp.setVisibility(View.GONE);
                    clipsContainer.setVisibility(View.VISIBLE);
                    arrowLeft.setVisibility(View.VISIBLE);
                    showClipsList(node, text, start, end);
                } catch (Throwable e) {
                    Logger.error(logTag, "setHistoryAction", e);
                }
            }
        });
    }

    /**
     * Binds the paste button so it inserts ClipboardController's last text, or an empty string
     * when there is none, at the captured selection and then hides the panel.
     */
    private void setPasteAction(AccessibilityNodeInfo node, String currentText, int start, int end) {
        ImageButton pasteButton = (ImageButton) overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionPaste", overlayView.getContext()));
        pasteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    pasteText(node, currentText, start, end, Strings.toStringOr(ClipboardController.getInstance().getLastText(), ""));
                    hideActions();
                } catch (Throwable e) {
                    Logger.error(logTag, "setPasteAction", e);
                }
            }
        });
    }

    /**
     * Brings the panel to its actions view for the given field, building the window first when it
     * is missing, and binds the three buttons to this node, text and selection. Copy is offered
     * only for a non-empty selection, and paste only when the last clipboard text is not blank.
     */
    private void showActions(AccessibilityNodeInfo inputNode, String currentText, int start, int end) {
        if (overlayView == null) {
            createWindow(false);
        }

        View arrowLeft = overlayView.findViewById(ResourceUtils.getViewId("arrowLeft", overlayView.getContext()));
        View arrowUp = overlayView.findViewById(ResourceUtils.getViewId("arrowUp", overlayView.getContext()));
        View arrowDown = overlayView.findViewById(ResourceUtils.getViewId("arrowDown", overlayView.getContext()));
        arrowLeft.setVisibility(View.GONE);
        arrowDown.setVisibility(View.GONE);
        arrowUp.setVisibility(View.VISIBLE);

        View copyButton = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionCopy", overlayView.getContext()));
        if (start == end)
            copyButton.setVisibility(View.GONE);
        else
            copyButton.setVisibility(View.VISIBLE);

        View pasteButton = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionPaste", overlayView.getContext()));
        if (Strings.isBlank(ClipboardController.getInstance().getLastText()))
            pasteButton.setVisibility(View.GONE);
        else
            pasteButton.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = overlayView.findViewById(ResourceUtils.getViewId("accessibilityClipsRecycler", overlayView.getContext()));
        // Drops any clips list left over from an earlier display.
        recyclerView.setAdapter(null);
        View actionsContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionsContainer", overlayView.getContext()));
        View clipsContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityClipsContainer", overlayView.getContext()));
        clipsContainer.setVisibility(View.GONE);
        actionsContainer.setVisibility(View.VISIBLE);
        View actionsMainContainer = overlayView.findViewById(ResourceUtils.getViewId("accessibilityActionsMainContainer", overlayView.getContext()));
        // Setting alpha back to 1.0 makes a hide still waiting in hideActions leave the panel
        // visible.
        actionsMainContainer.setAlpha(1.0f);
        actionsMainContainer.setVisibility(View.VISIBLE);

        // The listeners are bound again on every show, so the buttons act on the latest field and
        // not on one seen earlier.
        setPasteAction(inputNode, currentText, start, end);
        setCopyAction(inputNode, currentText, start, end);
        setHistoryAction(inputNode, currentText, start, end);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are handled only when the overlay is supported on the device, the system is API
        // 23 or newer, AutoStarter is initialized and the clipboard feature is enabled in
        // settings.
        if (DeviceUtils.isClipOverlaySupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AutoStarter.getInstance().isInitialized()
                && SettingsManager2.getInstance().getSettings().isClipboardEnableInternal() && event != null) {
            handleTextEvent(event);
        }
    }

    @Override
    public void onInterrupt() {
        // When the system interrupts the service, the overlay is removed on the main thread.
        stopOverlay();
    }

    /**
     * On connection, starts the overlay at once when the app is licensed. Otherwise a background
     * thread checks the license every 2 seconds, at most 15 times (about 30 seconds), and starts
     * the overlay on the main thread if the license arrives in that time. If it never does, the
     * overlay is not started for this connection.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        if (DeviceUtils.isClipOverlaySupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // LicenseManager is initialized before the first isLicensed query.
            LicenseManager.getInstance().init(getApplicationContext());
            if (LicenseManager.isLicensed(getApplicationContext())) {
                startOverlay();
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        int i = 0;
                        while (!LicenseManager.isLicensed(AccessibilityListenerClips.this.getApplicationContext()) && i < 15) {
                            try {
                                Thread.sleep(2000);
                            } catch (Throwable e) {
                            }
                            i++;
                        }
                        if (LicenseManager.isLicensed(AccessibilityListenerClips.this.getApplicationContext())) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    try {
                                        startOverlay();
                                    } catch (Throwable e) {
                                        Logger.error(logTag, "onServiceConnected", e);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
