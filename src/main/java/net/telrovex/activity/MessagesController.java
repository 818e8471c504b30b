/*
 * Drives the messages screen: a RecyclerView of messages filtered to one device, a text editor, a
 * receiver spinner, and the share, copy, delete, forward, poke and send-file actions. init must
 * run first, because setupViews assigns every view and adapter field and registers this object as
 * an Observer of MessageManager and DeviceManager. The adapter shows messages2, which
 * filterMessages rebuilds in place from the manager's list, and each rebuild and redraw is posted
 * to the UI thread. The action methods end by calling notifyProgress with keys such as MSG_COPY or
 * MSG_DELETE, and handleUpdate resets the buttons and selection when an update carries a HashMap
 * holding one of those keys. sync00 is a plain monitor taken around selection reads in the send,
 * share, copy and delete paths, around the refreshAll rebuild, and around the forwarding loop.
 */
package net.telrovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.telrovex.clipboard.ClipboardController;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileTransferManager;
import net.telrovex.message.DeviceSpinnerAdapter;
import net.telrovex.message.MessageListAdapter;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

import app.base.AppContext;
import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.ui.ShareUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.ScratchBuffers;
import app.util.Strings;

/**
 * Keeps references to views found in one Activity's layout at init. Methods that take an Activity
 * look their views up again by resource name through ResourceUtils, so that activity must have the
 * same layout ids.
 */
public final class MessagesController implements Observer {

    /**
     * Tag passed to Logger.error by the catch blocks that log.
     */
    private final String logTag = MessagesController.class.getName();
    /**
     * Zero-capacity builder used only as the monitor for the synchronized blocks below; its
     * contents are never read or written.
     */
    private final StringBuilder sync00 = new StringBuilder(0);
    /**
     * Device whose conversation is shown, set once by init. When it is null, filterMessages keeps
     * every message. The delete-all dialogs pass it to MessageManager to choose what to remove.
     */
    private String deviceId2;
    /**
     * messages is the list MessageManager.getMessages returned during setupViews, and it is only
     * read here. messages2 is the filtered list handed to the adapter; it is cleared and refilled
     * in place, so the adapter keeps the same list object.
     */
    private List<MyMessage> messages, messages2;
    /**
     * Backs the RecyclerView with messages2 and owns the current selection, which
     * getSelectedMessages and getSelectedIds read.
     */
    private MessageListAdapter adapter;
    /**
     * Spinner adapter built over DeviceManager's visible-device list.
     */
    private DeviceSpinnerAdapter spinnerAdapter;
    private RecyclerView listView;
    private EditText inputEditText;
    private View messagesLayout;

    /**
     * Leaves every view field null, so init must be called before any other method.
     */
    MessagesController() {
    }//MessagesController()

    /**
     * deviceId2 is stored before setupViews because setupViews ends with refreshMessages, whose
     * posted filterMessages reads it.
     */
    public void init(String myDeviceId, Activity activity) {
        this.deviceId2 = myDeviceId;
        setupViews(activity);
    }//init()

    /**
     * Switches the input hint to the forwarding text, using the plural form when the flag says
     * several messages are being forwarded.
     */
    public void setForwardInputHint(boolean multiMessageForwardings, Activity activity) {
        setInputHint(multiMessageForwardings ? "message_input_forward_multi_hint" : "message_input_forward_hint", activity);
    }//setForwardInputHint()

    /**
     * Returns the action row to its idle state. hideDeleteButton calls updateContextualMenu, which
     * dims the menu button while a selection still exists. enableContextualMenu runs last, so the
     * button always ends enabled and opaque.
     */
    public void resetActionButtons(Activity activity) {
        hideShareButton(activity);
        hideCopyButton(activity);
        hideDeleteButton(activity);
        setInputHint("message_input_hint", activity);
        enableContextualMenu(activity);
    }//resetActionButtons()

    /**
     * Switches to the messages tab and points the editor at the given device. A null activity does
     * nothing. All the work runs on the UI thread, and the spinner choice is applied half a second
     * later through selectDeviceDelayed.
     */
    public void onDeviceSelected(Device device, boolean broadcast, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!broadcast && !SettingsManager2.getInstance().getSettings().isMessagesToAll()) {
                        // Lists the device in the receiver spinner, which without messages-to-all
                        // holds trusted devices only.
                        if (!DeviceManager.getInstance().getVisibleDevices().contains(device))
                            DeviceManager.getInstance().offerDevice(device, true);
                    }
                    ((MainScreen) AppContext.getInstance().getHandler()).selectMessagesTab();
                    // Opens the editor if it was collapsed, without changing the saved hide
                    // setting, and then focuses the input.
                    showEditorContainer(activity);
                    showKeyboard(activity);
                    selectDeviceDelayed(device.getId(), activity);
                }
            });
        }
    }//onDeviceSelected()

    /**
     * Hides the soft keyboard and moves focus from the input to the layout. sendText calls this
     * after a successful send when focus is true.
     */
    public void focusInput(Activity activity) {
        AppUtils.hideKeyboard(activity);
        messagesLayout.requestFocus();
    }//focusInput()

    /**
     * The refreshAfter methods call this after resetting the action buttons.
     */
    public void clearAdapterSelection() {
        adapter.clearSelection();
    }//clearAdapterSelection()

    /**
     * Sends typed text, or forwards the selected messages, to the spinner's device. Typed text
     * wins: with "hi" typed and two messages selected, only "hi" is sent. Nothing happens when the
     * text is blank and nothing is selected. Having no selected entry, or an entry with id "" or
     * "0", ends in the select-device toast.
     */
    public void sendMessage(boolean focus, Activity activity) {
        boolean hasSelectedMessages;
        synchronized (sync00) {
            // Only the count is kept. The selection can change after the lock is released and
            // before forwardMessages reads it again.
            hasSelectedMessages = getSelectedMessages().size() > 0;
        }
        String messageString = inputEditText.getText().toString();
        if (!Strings.isBlank(messageString) || hasSelectedMessages) {
            Spinner devicesSpinner = findDeviceSpinner(activity);
            boolean sentOrForwarded = false;
            if (devicesSpinner.getSelectedItem() != null) {
                Device device = (Device) devicesSpinner.getSelectedItem();
                // Ids "" and "0" are treated here, as in getSelectedDeviceIds, as no device
                // chosen, and they fall through to the warning below.
                if (!"".equals(device.getId()) && !"0".equals(device.getId())) {
                    if (!Strings.isBlank(messageString)) {
                        sendText(messageString, device, focus, activity);
                        sentOrForwarded = true;
                    } else if (hasSelectedMessages) {
                        // The ME filter code is turned into a string so it can be compared with
                        // the id. Forwarding to that entry shows a toast and returns before the
                        // select-device warning.
                        String selectedItemDeviceId = "" + Constants.DeviceListFilter.ME.getCode();
                        if (!selectedItemDeviceId.equals(device.getId())) {
                            // From the editor's Done or Enter action, focus is false.
                            // forwardMessages then does nothing, yet sentOrForwarded is still set,
                            // so no warning appears.
                            forwardMessages(device, focus, activity);
                            sentOrForwarded = true;
                        } else {
                            ToastUtils.showLongToast(app.ui.ResourceUtils.getString("message_device_no_suitable_device_found", activity), activity);
                            return;
                        }
                    }
                }
            }
            if (!sentOrForwarded) {
                showSelectDeviceWarning(activity);
            }
        }
    }//sendMessage()

    /**
     * Focus is requested first so that the keyboard opens for this field.
     */
    public void showKeyboard(Activity activity) {
        inputEditText.requestFocus();
        AppUtils.showKeyboard(activity, inputEditText);
    }//showKeyboard()

    /**
     * Applies the spinner selection on the UI thread after a 500 ms sleep on a new background
     * thread. Each call starts its own thread. Any Throwable, including an interrupt during the
     * sleep, is swallowed, and the selection is then never applied.
     */
    public void selectDeviceDelayed(String deviceId, Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinnerAdapter.setSelectedDeviceId(deviceId);
                        }
                    });
                } catch (Throwable t) {
                }
            }

        }).start();
    }//selectDeviceDelayed()

    /**
     * Acts only when exactly one message is selected, and takes that message's text as a file
     * path. If no file exists at that path, or the path is a directory, the text itself is shared
     * as plain text; otherwise the file is sent with ACTION_SEND.
     */
    public void shareSelected(Activity activity) {
        String filePath = null;
        synchronized (sync00) {
            LinkedHashMap<String, String> allSelected = getSelectedMessages();
            if (allSelected.size() == 1) {
                // With a single entry, the first key of the selection map is that message's id.
                String messageId = allSelected.keySet().iterator().next();
                MyMessage message = MessageManager.getInstance().getMessage(messageId);
                if (message != null) {
                    filePath = message.getText();
                }
            }
        }
        if (filePath != null) {
            File sharedFile = new File(filePath);
            if (!sharedFile.exists() || sharedFile.isDirectory()) {
                ShareUtils.shareTextPlain(filePath, app.ui.ResourceUtils.getString("app_name", activity), activity);
            } else {
                AppUtils.shareWithAction(filePath, app.ui.ResourceUtils.getString("app_name", activity), Intent.ACTION_SEND, activity);
            }
        }
        // MSG_SHARE is sent whether or not anything was shared, including when zero or several
        // messages are selected.
        MessageManager.getInstance().notifyProgress("MSG_SHARE", 0);
    }//shareSelected()

    public void showCopyButton(Activity activity) {
        ((ImageButton) activity.findViewById(ResourceUtils.getViewId("copyMessageButton", activity))).setVisibility(View.VISIBLE);
    }//showCopyButton()

    /**
     * Showing delete also re-evaluates the contextual menu button, which is dimmed while a
     * selection exists.
     */
    public void showDeleteButton(Activity activity) {
        ImageButton bt = (ImageButton) activity.findViewById(ResourceUtils.getViewId("deleteMessageButton", activity));
        bt.setVisibility(View.VISIBLE);
        updateContextualMenu(activity);
    }//showDeleteButton()

    /**
     * While any message is selected, the contextual menu button fades to 30% opacity over 200 ms
     * and stops taking clicks. With no selection it returns to full opacity and is enabled. A
     * layout without that button is skipped. Unlike the send path, the selection is read here
     * without sync00.
     */
    void updateContextualMenu(Activity activity) {
        ImageButton actionContextualMenu = (ImageButton) activity.findViewById(ResourceUtils.getViewId("actionContextualMenu", activity));
        if (actionContextualMenu != null) {
            boolean enabled = true;
            if (getSelectedMessages().size() > 0) {
                actionContextualMenu.animate().alpha(0.3f).setDuration(200).setListener(null);
                enabled = false;
            } else {
                actionContextualMenu.animate().alpha(1f).setDuration(200).setListener(null);
            }
            actionContextualMenu.setEnabled(enabled);
            actionContextualMenu.setClickable(enabled);
        }
    }//updateContextualMenu()

    /**
     * Re-enables the contextual menu button whatever the selection; resetActionButtons calls this
     * last.
     */
    void enableContextualMenu(Activity activity) {
        ImageButton actionContextualMenu = (ImageButton) activity.findViewById(ResourceUtils.getViewId("actionContextualMenu", activity));
        if (actionContextualMenu != null) {
            actionContextualMenu.setEnabled(true);
            actionContextualMenu.setClickable(true);
            actionContextualMenu.animate().alpha(1f).setDuration(200).setListener(null);
        }
    }//enableContextualMenu()

    /**
     * Expands the editor and swaps the arrows so that collapse is offered, but only when the
     * editor is GONE; an INVISIBLE editor is left alone. The stored hide setting is not written,
     * so updateEditorVisibility still applies the saved state on the next setup.
     */
    @SuppressLint("RestrictedApi")
    public void showEditorContainer(Activity activity) {
        ViewGroup editorContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("messageEditorContainer", activity));
        if (editorContainer.getVisibility() == View.GONE) {
            editorContainer.setVisibility(View.VISIBLE);
            FloatingActionButton arrowDown = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowDown", activity));
            FloatingActionButton arrowUp = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowUp", activity));
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
        }
    }//showEditorContainer()

    public void showShareButton(Activity activity) {
        ((ImageButton) activity.findViewById(ResourceUtils.getViewId("shareMessageButton", activity))).setVisibility(View.VISIBLE);
    }//showShareButton()

    /**
     * Rebuilds the filtered list and redraws it on the UI thread. It then scrolls to the end only
     * if the last rows are already in view, which is the non-slow branch of scrollRecyclerView.
     * Failures are logged, not thrown. handleUpdate calls this when an update carries no data.
     */
    public void refreshAll(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (sync00) {
                            filterMessages();
                            boolean scroll = true;
                            adapter.notifyDataSetChanged();
                            scrollRecyclerView(scroll, false);
                        }
                    } catch (Throwable t) {
                        Logger.error(logTag, "update", t);
                    }
                }
            });
        }
    }//refreshAll()

    /**
     * Copies the text of the selected messages to the clipboard, one per line, in MessageManager's
     * list order rather than selection order. File and directory messages are left out: with A
     * "x", B a file and C "y" all selected, the clip is "x\ny". A blank result leaves the
     * clipboard unchanged, but MSG_COPY is still sent.
     */
    public void copySelectedText() {
        StringBuilder newClipText = new StringBuilder();
        synchronized (sync00) {
            List<String> selectedIds = getSelectedIds();
            if (selectedIds.size() > 0) {
                // The locks are taken in the order sync00, the adapter's selectionLock, then the
                // secondary scratch buffer. Code that takes these together elsewhere should keep
                // the same order to avoid deadlock.
                synchronized (adapter.selectionLock) {
                    synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
                        List<MyMessage> messages = MessageManager.getInstance().getMessages();
                        boolean addNewLine = false;
                        for (int i = 0; i < messages.size(); i++) {
                            for (int j = 0; j < selectedIds.size(); j++) {
                                if ((messages.get(i).isDirectory() || messages.get(i).isFile())
                                        ||
                                        (!messages.get(i).getId().equals(selectedIds.get(j)))) {
                                    // ignore
                                } else {
                                    // The separator goes before every entry except the first, so
                                    // the clip has no trailing newline.
                                    if (addNewLine) {
                                        newClipText.append("\n");
                                    } else {
                                        addNewLine = true;
                                    }
                                    newClipText.append(messages.get(i).getText());
                                    // Stops at the first matching id, so each message is appended
                                    // at most once, even if an id appears twice in the selection.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        String clipText = newClipText.toString();
        if (!Strings.isBlank(clipText)) {
            ClipboardController.getInstance().setClipboardText(clipText, false);
        }
        MessageManager.getInstance().notifyProgress("MSG_COPY", 0);
    }//copySelectedText()

    /**
     * sync00 is held only while the dialog is built and shown. The Yes handler runs later on the
     * UI thread without it, holding the secondary scratch buffer lock instead.
     */
    public void confirmDeleteAll(Activity activity) {
        synchronized (sync00) {
            new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                    .setTitle(app.ui.ResourceUtils.getString("message_delete_all_title", activity))
                    .setMessage(app.ui.ResourceUtils.getString("message_delete_all_question", activity))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
                                // Removes what MessageManager holds for deviceId2, sends
                                // MSG_DELETE, and jumps to the last remaining row.
                                MessageManager.getInstance().removeByDevice(deviceId2);
                                MessageManager.getInstance().notifyProgress("MSG_DELETE", 0);
                                scrollRecyclerView(true, true);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }//confirmDeleteAll()

    /**
     * Same dialog flow as confirmDeleteAll, but the Yes handler calls removeUnpinnedByDevice for
     * deviceId2.
     */
    public void confirmDeleteNonText(Activity activity) {
        synchronized (sync00) {
            new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                    .setTitle(app.ui.ResourceUtils.getString("message_delete_all_title", activity))
                    .setMessage(app.ui.ResourceUtils.getString("message_delete_all_non_text_question", activity))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
                                MessageManager.getInstance().removeUnpinnedByDevice(deviceId2);
                                MessageManager.getInstance().notifyProgress("MSG_DELETE", 0);
                                scrollRecyclerView(true, true);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }//confirmDeleteNonText()

    /**
     * Same flow again, removing through removeNotifications for deviceId2.
     */
    public void confirmDeleteNotifications(Activity activity) {
        synchronized (sync00) {
            new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                    .setTitle(app.ui.ResourceUtils.getString("message_delete_all_title", activity))
                    .setMessage(app.ui.ResourceUtils.getString("message_delete_all_notifications_question", activity))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
                                MessageManager.getInstance().removeNotifications(deviceId2);
                                MessageManager.getInstance().notifyProgress("MSG_DELETE", 0);
                                scrollRecyclerView(true, true);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }//confirmDeleteNotifications()

    /**
     * The ids list is taken when the dialog opens, and the Yes handler deletes from that list. The
     * singular title and question are used only for exactly one id; zero ids or several ids get
     * the multi strings.
     */
    public void confirmDeleteSelected(Activity activity) {
        synchronized (sync00) {
            List<String> selectedIds = getSelectedIds();
            String title = selectedIds.size() == 1 ? app.ui.ResourceUtils.getString("message_delete_title", activity) : app.ui.ResourceUtils.getString("message_delete_multi_title", activity);
            String message = selectedIds.size() == 1 ? app.ui.ResourceUtils.getString("message_delete_question", activity) : app.ui.ResourceUtils.getString("message_delete_multi_question", activity);
            new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity)).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
                                for (int i = 0; i < selectedIds.size(); i++) {
                                    String messageId = selectedIds.get(i);
                                    MessageManager.getInstance().removeMessage(messageId);
                                }
                                // No scroll follows here, unlike the delete-all dialogs.
                                // refreshAfterDelete, run for an update carrying MSG_DELETE,
                                // refreshes the list without scrolling.
                                MessageManager.getInstance().notifyProgress("MSG_DELETE", 0);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }//confirmDeleteSelected()

    public DeviceSpinnerAdapter getDevicesAdapter() {
        return spinnerAdapter;
    }//getDevicesAdapter()

    /**
     * On the UI thread, replaces every row of messages2 whose id matches the message at index in
     * the full list, and redraws each such row. A message outside the filter matches nothing, so
     * nothing changes. A bad index throws inside the try and is only logged.
     */
    private void updateMessageAt(int index, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < messages2.size(); i++) {
                            if (messages.get(index).getId().equals(messages2.get(i).getId())) {
                                messages2.set(i, messages.get(index));
                                adapter.notifyItemChanged(i);
                            }
                        }
                    } catch (Throwable t) {
                        Logger.error(logTag, "update", t);
                    }
                }
            });
        }
    }//updateMessageAt()

    /**
     * Only positive indexes move the spinner, so position 0 is never selected this way. Runs on
     * the caller's thread.
     */
    private void selectDeviceAt(int index, Activity activity) {
        if (index > 0) {
            findDeviceSpinner(activity).setSelection(index);
        }
    }//selectDeviceAt()

    /**
     * Reacts to an added message by rebuilding the whole filtered list and redrawing every row on
     * the UI thread, without scrolling.
     */
    private void addMessageAt(int index, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        filterMessages();
                        adapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        Logger.error(logTag, "updateAdd", t);
                    }
                }
            });
        }
    }//addMessageAt()

    /**
     * Redraws the receiver spinner on the UI thread; handleUpdate calls this for the "trusted"
     * update.
     */
    private void refreshDevicesSpinner(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        spinnerAdapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        Logger.error(logTag, "updateDevicesSpinner", t);
                    }
                }
            });
        }
    }//refreshDevicesSpinner()

    /**
     * Asks for confirmation, then forwards each selected message. Does nothing when focus is false
     * or nothing is selected. The question shows the device's edited name, or its plain name when
     * that is empty, in place of "$1".
     */
    private void forwardMessages(Device device, boolean focus, Activity activity) {
        if (focus) {
            final List<String> selectedIds = getSelectedIds();
            if (selectedIds.size() > 0) {
                String devName = (String) Strings.firstNonEmpty(device.getEditedName(), device.getName());
                String message = StringReplacer.replaceAll(app.ui.ResourceUtils.getString("message_forwarding_question", activity), "$1", devName);
                new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                        .setTitle(app.ui.ResourceUtils.getString("message_forwarding_title", activity))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                synchronized (sync00) {
                                    ToastUtils.showLongToast(app.ui.ResourceUtils.getString("message_forwarding", activity), activity);
                                    for (int i = 0; i < selectedIds.size(); i++) {
                                        String messageId = selectedIds.get(i);
                                        MyMessage myMessage = MessageManager.getInstance().getMessage(messageId);
                                        // Ids whose message no longer exists are skipped.
                                        if (myMessage != null) {
                                            // Files and directories are sent again as files, but
                                            // only if their path still exists. Text messages go to
                                            // the device captured when the dialog was built.
                                            if (myMessage.isFile() || myMessage.isDirectory()) {
                                                File file = new File(myMessage.getText());
                                                if (file.exists()) {
                                                    // Receivers are recomputed from the spinner for each
                                                    // file at click time and limited to online ids. A
                                                    // null result means the select-device warning was
                                                    // already shown; an empty result gets its own toast,
                                                    // once per file.
                                                    List<String> receivers = getSelectedDeviceIds(activity);
                                                    if (receivers != null && !receivers.isEmpty()) {
                                                        FileTransferManager.getInstance().sendFile(file, receivers, 1, 1);
                                                    } else if (receivers != null && receivers.isEmpty()) {
                                                        ToastUtils.showLongToast(app.ui.ResourceUtils.getString("message_file_no_suitable_device_found", activity), activity);
                                                    }
                                                }
                                            } else {
                                                MessageManager.getInstance().sendMessage(myMessage.getText(), device.getId());
                                            }
                                        }
                                    }
                                    // Sent once after the loop, even if no message was forwarded.
                                    MessageManager.getInstance().notifyProgress("MSG_FWD", 0);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }//forwardMessages()

    /**
     * Wires the views and listeners for one activity; init calls it. The observers are registered
     * before any view field is assigned, and the method ends by filling the list and jumping to
     * its last row.
     */
    private void setupViews(final Activity activity) {
        MessageManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        messagesLayout = activity.findViewById(ResourceUtils.getViewId("messagesLayout", activity));
        inputEditText = (EditText) activity.findViewById(ResourceUtils.getViewId("messageEditText", activity));
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean sent = false;
                // The Done action sends even with a null event; the Enter key needs a non-null
                // event. Otherwise nothing is sent, and returning false leaves the action to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Passing focus false leaves the keyboard open after a send. It also means
                    // Enter with an empty field forwards nothing.
                    sendMessage(false, activity);
                    sent = true;
                }
                return sent;
            }
        });

        messages = MessageManager.getInstance().getMessages();
        messages2 = new ArrayList<MyMessage>();
        // The adapter gets messages2 rather than the manager's list, so filtering never alters
        // MessageManager's data.
        adapter = new MessageListAdapter(messages2, activity);
        listView = (RecyclerView) activity.findViewById(ResourceUtils.getViewId("messagesRecycler", activity));
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        Spinner devs = findDeviceSpinner(activity);
        // getDeviceSpinner and findDeviceSpinner look up the same view id, so devs and the spinner
        // that receives this adapter are the same object.
        spinnerAdapter = new DeviceSpinnerAdapter(DeviceManager.getInstance().getVisibleDevices(), ResourceUtils.getViewId("messageDeviceSpinner", activity), activity);
        getDeviceSpinner(activity).setAdapter(spinnerAdapter);

        // Seeds the device filter from whatever is selected right after the adapter is set.
        if (devs.getSelectedItem() != null) {
            spinnerAdapter.setFilterDeviceId(((Device) devs.getSelectedItem()).getId());
        }
        devs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing an entry with id "0" or "" keeps the last selected id, or "0" if none
                // was set, and leaves the filter unchanged. Any other entry becomes the filter
                // device.
                if ("0".equals(((Device) devs.getSelectedItem()).getId()) || "".equals(((Device) devs.getSelectedItem()).getId())) {
                    spinnerAdapter.setSelectedDeviceId(spinnerAdapter.getSelectedDeviceId() != null ? spinnerAdapter.getSelectedDeviceId() : "0");
                } else {
                    spinnerAdapter.setFilterDeviceId(((Device) devs.getSelectedItem()).getId());
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A tap opens the file browser for the chosen device. A long press shows the category menu
        // and consumes the event by returning true.
        final ImageButton imSend = (ImageButton) activity.findViewById(ResourceUtils.getViewId("fileSend", activity));
        imSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFileBrowserForDevice(activity);
            }
        });
        imSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSendFileMenu(v, activity);
                return true;
            }
        });

        ImageButton imPoke = (ImageButton) activity.findViewById(ResourceUtils.getViewId("pokeSend", activity));
        imPoke.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendPoke(activity);
            }
        });

        // Both arrows call the same toggle, and which arrow is visible reflects the current state.
        final FloatingActionButton btArrowDown = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowDown", activity));
        final FloatingActionButton btArrowUp = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowUp", activity));
        btArrowUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleEditorContainer(activity);
            }
        });
        btArrowDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleEditorContainer(activity);
            }
        });

        // Applies the saved collapsed state before the first fill of the list.
        updateEditorVisibility(activity);
        refreshMessages(true, true, activity);
    }//setupViews()

    /**
     * The copy, forward and share refreshes only reset the action row and clear the selection; the
     * delete refresh also rebuilds the list.
     */
    private void refreshAfterCopy(Activity activity) {
        resetActionButtons(activity);
        clearAdapterSelection();
    }//refreshAfterCopy()

    private void refreshAfterDelete(Activity activity) {
        resetActionButtons(activity);
        clearAdapterSelection();
        // scroll is false, so the list position is left where it was.
        refreshMessages(false, false, activity);
    }//refreshAfterDelete()

    private void refreshAfterForward(Activity activity) {
        resetActionButtons(activity);
        clearAdapterSelection();
    }//refreshAfterForward()

    private void refreshAfterShare(Activity activity) {
        resetActionButtons(activity);
        clearAdapterSelection();
    }//refreshAfterShare()

    /**
     * With scroll false this does nothing. The slow branch jumps straight to the last row. The
     * other branch smooth-scrolls there only when the user is already near the bottom, so someone
     * reading older messages is not moved by new ones.
     */
    private void scrollRecyclerView(boolean scroll, boolean slow) {
        if (scroll) {
            if (slow) {
                // With slow set, the scroll always goes to adapter.getItemCount() - 1, whatever the current
                // position.
                listView.scrollToPosition(adapter.getItemCount() - 1);
            } else {
                LinearLayoutManager layMan = (LinearLayoutManager) listView.getLayoutManager();
                int lastVisibleItem = layMan.findLastVisibleItemPosition();
                // A last visible position of 0, or -1 when no row is shown, skips scrolling
                // entirely.
                if (lastVisibleItem > 0) {
                    View lastChild = layMan.findViewByPosition(lastVisibleItem);
                    // The last visible position, less one when its view's bottom is not zero, is
                    // compared with adapter.getItemCount() - 3. With adapter.getItemCount() = 20, position 18 with a
                    // nonzero bottom gives 17 >= 17, so it scrolls; position 16 gives 15 and does
                    // not.
                    if ((lastChild.getBottom() != 0 ? lastVisibleItem - 1 : lastVisibleItem) >= adapter.getItemCount() - 3) {
                        if (adapter.getItemCount() > 0) {
                            listView.smoothScrollToPosition(adapter.getItemCount() - 1);
                        }
                    }
                }
            }
        }
    }//scrollRecyclerView()

    /**
     * Opens the file browser for the spinner's device when at least one of its ids is online. A
     * null from getSelectedDeviceIds has already shown the select-device toast, so only the empty
     * case needs its own message.
     */
    private void openFileBrowserForDevice(Activity activity) {
        List<String> receivers = getSelectedDeviceIds(activity);
        if (receivers != null && !receivers.isEmpty()) {
            Spinner devicesSpinner = findDeviceSpinner(activity);
            Device device = (Device) devicesSpinner.getSelectedItem();
            String name = device.getEditedName();
            if (Strings.isBlank(name)) {
                name = device.getName();
            }
            FileBrowserLauncher.openFileBrowser(device.getId(), name, activity);
        } else if (receivers != null && receivers.isEmpty()) {
            ToastUtils.showLongToast(app.ui.ResourceUtils.getString("message_file_no_suitable_device_found", activity), activity);
        }
    }//openFileBrowserForDevice()

    /**
     * Returns null, after showing the select-device toast, when no real device is chosen.
     * Otherwise it returns the ids DeviceManager gives for the chosen entry with the offline ones
     * removed, which may leave an empty list. Callers treat null and empty as different cases.
     */
    private List<String> getSelectedDeviceIds(Activity activity) {
        List<String> receivers = null;
        Spinner devicesSpinner = findDeviceSpinner(activity);
        if (devicesSpinner.getSelectedItem() == null || "".equals(((Device) devicesSpinner.getSelectedItem()).getId()) || "0".equals(((Device) devicesSpinner.getSelectedItem()).getId())) {
            showSelectDeviceWarning(activity);
        } else {
            Device device = (Device) devicesSpinner.getSelectedItem();
            receivers = DeviceManager.getInstance().getIdsForType(device.getId());
            for (int i = 0; i < receivers.size(); i++) {
                if (!DeviceManager.getInstance().isOnline(receivers.get(i))) {
                    // Removing an id shifts the later ids down one slot, so the index steps back
                    // to check the id that moved in. For [a offline, b online], a is removed at 0,
                    // i returns to 0, and b is kept.
                    receivers.remove(i);
                    i--;
                }
            }
        }
        return receivers;
    }//getSelectedDeviceIds()

    /**
     * Clears the input and jumps to the end only when sendMessage reports success; on failure the
     * typed text stays for another try.
     */
    private void sendText(String message, Device device, boolean focus, Activity activity) {
        boolean result = MessageManager.getInstance().sendMessage(message, device.getId());
        if (result) {
            if (focus) {
                focusInput(activity);
            }
            inputEditText.setText("");
            scrollRecyclerView(true, true);
        }
    }//sendText()

    /**
     * Pokes every online id of the chosen entry and confirms with a toast. An empty list gets the
     * no-suitable-device toast, and null means the warning was already shown.
     */
    private void sendPoke(Activity activity) {
        List<String> receivers = getSelectedDeviceIds(activity);
        if (receivers != null && !receivers.isEmpty()) {
            DeviceManager.getInstance().sendPokeToDevices(receivers);
            ToastUtils.showLongToast(app.ui.ResourceUtils.getString("multi_poke_delivered", activity), activity);
        } else if (receivers != null && receivers.isEmpty()) {
            ToastUtils.showLongToast(app.ui.ResourceUtils.getString("message_poke_no_suitable_device_found", activity), activity);
        }
    }//sendPoke()

    /**
     * Sets the editor and arrows from the stored hide setting without changing it;
     * toggleEditorContainer is the method that writes the setting.
     */
    @SuppressLint("RestrictedApi")
    private void updateEditorVisibility(Activity activity) {
        ViewGroup editorContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("messageEditorContainer", activity));
        if (SettingsManager2.getInstance().getSettings().isHideMessageEditorContainer()) {
            editorContainer.setVisibility(View.GONE);
            FloatingActionButton arrowDown = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowDown", activity));
            FloatingActionButton arrowUp = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowUp", activity));
            arrowUp.setVisibility(View.VISIBLE);
            arrowDown.setVisibility(View.GONE);
        } else {
            editorContainer.setVisibility(View.VISIBLE);
            FloatingActionButton arrowDown = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowDown", activity));
            FloatingActionButton arrowUp = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowUp", activity));
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
        }
    }//updateEditorVisibility()

    private void setInputHint(String stringKey, Activity activity) {
        inputEditText.setHint(app.ui.ResourceUtils.getString(stringKey, activity));
    }//setInputHint()

    /**
     * Posts a rebuild, a redraw and an optional scroll to the UI thread. The outer try logs a
     * failure of the posting itself, and the inner try logs a failure of the work.
     */
    private void refreshMessages(boolean scroll, boolean slow, Activity activity) {
        if (activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            filterMessages();
                            adapter.notifyDataSetChanged();
                            scrollRecyclerView(scroll, slow);
                        } catch (Throwable t) {
                            Logger.error(logTag, "show", t);
                        }
                    }
                });
            } catch (Throwable t) {
                Logger.error(logTag, "show", t);
            }
        }
    }//refreshMessages()

    private void showSelectDeviceWarning(Activity activity) {
        ToastUtils.showLongToast(app.ui.ResourceUtils.getString("message_device_select_one", activity), activity);
    }//showSelectDeviceWarning()

    /**
     * Shows the file-category menu, anchored on the send button, only when the chosen entry has an
     * online id. MenuPopupHelper with setForceShowIcon displays the menu icons, which needs the
     * restricted appcompat API, hence the annotation. The helper shows the popup in place of
     * popup.show().
     */
    @SuppressLint("RestrictedApi")
    private void showSendFileMenu(View location, Activity activity) {
        List<String> receivers = getSelectedDeviceIds(activity);
        if (receivers != null && !receivers.isEmpty()) {
            androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(activity, location);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(ResourceUtils.getMenuId("device_send_file_menu", activity), popup.getMenu());
            popup.setOnMenuItemClickListener(new FileSendMenuListener());
            androidx.appcompat.view.menu.MenuPopupHelper menuHelper = new androidx.appcompat.view.menu.MenuPopupHelper(activity, (androidx.appcompat.view.menu.MenuBuilder) popup.getMenu(), location);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        } else if (receivers != null && receivers.isEmpty()) {
            ToastUtils.showLongToast(app.ui.ResourceUtils.getString("message_file_no_suitable_device_found", activity), activity);
        }
    }//showSendFileMenu()

    /**
     * Flips the editor between VISIBLE and GONE, swaps the arrows, and stores the choice so that
     * updateEditorVisibility restores it. Any state other than VISIBLE, including INVISIBLE, is
     * treated as hidden and is opened.
     */
    @SuppressLint("RestrictedApi")
    private void toggleEditorContainer(Activity activity) {
        ViewGroup editorContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("messageEditorContainer", activity));
        if (editorContainer.getVisibility() == View.VISIBLE) {
            editorContainer.setVisibility(View.GONE);
            FloatingActionButton arrowDown = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowDown", activity));
            FloatingActionButton arrowUp = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowUp", activity));
            arrowUp.setVisibility(View.VISIBLE);
            arrowDown.setVisibility(View.GONE);
            SettingsManager2.getInstance().getSettings().setHideMessageEditorContainer(true);
        } else {
            editorContainer.setVisibility(View.VISIBLE);
            FloatingActionButton arrowDown = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowDown", activity));
            FloatingActionButton arrowUp = (FloatingActionButton) activity.findViewById(ResourceUtils.getViewId("messageEditorContainerArrowUp", activity));
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
            SettingsManager2.getInstance().getSettings().setHideMessageEditorContainer(false);
        }
        // Saved on every toggle, in both directions.
        SettingsManager2.getInstance().save();
    }//toggleEditorContainer()

    /**
     * Rebuilds messages2 from messages. With deviceId2 null, every message is kept. Otherwise a
     * message is kept if its device id equals deviceId2, or if its type is the PokeKind My code
     * and its receiver list contains deviceId2. Because the list is cleared first, this must run
     * on the UI thread with the adapter notified afterwards, as every caller does.
     */
    private void filterMessages() {
        messages2.clear();
        if (deviceId2 == null) {
            messages2.addAll(messages);
        } else {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getDeviceId().equals(deviceId2)
                        ||
                        (messages.get(i).getType() == Constants.PokeKind.My.getCode()
                                && messages.get(i).getReceiverDeviceIdList() != null
                                && messages.get(i).getReceiverDeviceIdList().contains(deviceId2))) {
                    messages2.add(messages.get(i));
                }
            }
        }
    }//filterMessages()

    /**
     * Runs for each MessageManager or DeviceManager notification. MainActivity as the current
     * activity is preferred, then a DeviceActivity in the temp slot. With neither, the update is
     * dropped.
     */
    @Override
    public void update(Observable observable, Object data) {
        Activity currentActivity;
        if (AppContext.getInstance().getActivity() instanceof MainActivity) {
            currentActivity = AppContext.getInstance().getActivity();
        } else if (AppContext.getInstance().getTempActivity() instanceof DeviceActivity) {
            currentActivity = AppContext.getInstance().getTempActivity();
        } else {
            return;
        }
        handleUpdate(currentActivity, data);
    }//update()

    /**
     * Dispatches one update. Data whose toString is "trusted" refreshes only the spinner. A
     * HashMap is checked key by key in a fixed order, and only the first key present acts, so a
     * map with both MSG_ADD_INDEX and MSG_DELETE only adds. Null data refreshes everything, any
     * other non-null data is ignored, and Throwables are logged.
     */
    private void handleUpdate(Activity currentActivity, Object data) {
        try {
            if (data != null && "trusted".equals(data.toString()) && currentActivity != null) {
                refreshDevicesSpinner(currentActivity);
            } else if (currentActivity != null) {
                if (data != null) {
                    if (data instanceof HashMap) {
                        HashMap hash = (HashMap) data;
                        // Index values must be Integer; any other type throws a ClassCastException
                        // that the outer catch logs.
                        if (hash.get("MSG_ADD_INDEX") != null) {
                            addMessageAt((Integer) hash.get("MSG_ADD_INDEX"), currentActivity);
                        } else if (hash.get("MSG_UPDATE_INDEX") != null) {
                            updateMessageAt((Integer) hash.get("MSG_UPDATE_INDEX"), currentActivity);
                        } else if (hash.get("MSG_FWD") != null) {
                            refreshAfterForward(currentActivity);
                        } else if (hash.get("MSG_SHARE") != null) {
                            refreshAfterShare(currentActivity);
                        } else if (hash.get("MSG_COPY") != null) {
                            refreshAfterCopy(currentActivity);
                        } else if (hash.get("MSG_DELETE") != null) {
                            refreshAfterDelete(currentActivity);
                        } else if (hash.get("MSG_SELECT_DEVICE") != null) {
                            selectDeviceAt((Integer) hash.get("MSG_SELECT_DEVICE"), currentActivity);
                        }
                    }
                } else {
                    refreshAll(currentActivity);
                }
            }
        } catch (Throwable t) {
            Logger.error(logTag, "updateActivity", t);
        }
    }//handleUpdate()

    /**
     * Looks the spinner up again on each call, using the same lookup as getDeviceSpinner.
     */
    public Spinner findDeviceSpinner(Activity activity) {
        return (Spinner) activity.findViewById(ResourceUtils.getViewId("messageDeviceSpinner", activity));
    }//findDeviceSpinner()

    public void hideCopyButton(Activity activity) {
        ((ImageButton) activity.findViewById(ResourceUtils.getViewId("copyMessageButton", activity))).setVisibility(View.GONE);
    }//hideCopyButton()

    /**
     * Hiding delete also re-evaluates the contextual menu button.
     */
    public void hideDeleteButton(Activity activity) {
        ((ImageButton) activity.findViewById(ResourceUtils.getViewId("deleteMessageButton", activity))).setVisibility(View.GONE);
        updateContextualMenu(activity);
    }//hideDeleteButton()

    public void hideShareButton(Activity activity) {
        ((ImageButton) activity.findViewById(ResourceUtils.getViewId("shareMessageButton", activity))).setVisibility(View.GONE);
    }//hideShareButton()

    public Spinner getDeviceSpinner(Activity activity) {
        return (Spinner) activity.findViewById(ResourceUtils.getViewId("messageDeviceSpinner", activity));
    }//getDeviceSpinner()

    /**
     * Keys are message ids, which shareSelected relies on; the map is returned as the adapter
     * gives it.
     */
    public LinkedHashMap<String, String> getSelectedMessages() {
        return adapter.getSelectedMessages();
    }//getSelectedMessages()

    public List<String> getSelectedIds() {
        return adapter.getSelectedIds();
    }//getSelectedIds()

    /**
     * Turns a category choice from the send-file menu into a FilesActivity launch for the
     * spinner's current device. The activity comes from AppContext, not from the one that opened
     * the menu. An item outside the five categories returns false, leaving the menu event
     * unhandled.
     */
    class FileSendMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
        public FileSendMenuListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Activity activity = AppContext.getInstance().getActivity();
            String category = null;
            if (item.getItemId() == ResourceUtils.getViewId("menuActionSendPhoto", activity)) {
                category = "photo";
            } else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendMusic", activity)) {
                category = "music";
            } else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendMovie", activity)) {
                category = "video";
            } else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendDocument", activity)) {
                category = "document";
            } else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendDownloads", activity)) {
                category = "downloads";
            } else {
                return false;
            }
            // The device is read at click time, so a spinner change made after the menu opened is
            // what counts. Its name falls back to the plain name when the edited one is blank.
            Spinner devicesSpinner = findDeviceSpinner(activity);
            Device device = (Device) devicesSpinner.getSelectedItem();
            String name = device.getEditedName();
            if (Strings.isBlank(name)) {
                name = device.getName();
            }
            // The extras type, deviceId and deviceName carry the category, the id and the display
            // name to FilesActivity.
            Intent intent = new Intent(activity, FilesActivity.class);
            intent.putExtra("type", category);
            intent.putExtra("deviceId", device.getId());
            intent.putExtra("deviceName", name);
            activity.startActivity(intent);
            return true;
        }
    }
}
