package net.telrovex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.protocol.messages.SmsRequestAllMessage;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import net.droidopoulos.web.ViewUtils;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.contact.MyContact;
import net.telrovex.device.Device;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.sms.ContactFilterAdapter;
import net.telrovex.sms.MySMS;
import net.telrovex.sms.SmsCache;
import net.telrovex.sms.SmsListAdapter;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

/**
 * Controller for a device's SMS screen. It binds the views, fills the contact filter spinner from
 * the cached SMS, and handles sending, copying and deleting. All view work is meant to run on the
 * UI thread; background callbacks go through runOnUiThread or post.
 */
public final class DeviceSmsController {

    private final String logTag = DeviceSmsController.class.getName();
    /**
     * Guards reloads of smsList and the adapter, and writes to the phone number field. Callbacks
     * from other threads take it inside their runOnUiThread blocks.
     */
    private final StringBuilder lock = new StringBuilder(0);

    private RecyclerView smsRecycler;
    private SmsListAdapter smsAdapter;
    private ViewGroup filterContainer;
    private Spinner filterSpinner;
    private ContactFilterAdapter filterAdapter;
    private ProgressBar progressBar;
    private TextView phoneNumberField;
    private TextView messageField;
    private ViewGroup editorContainer;
    private FloatingActionButton editorArrowUp;
    private FloatingActionButton editorArrowDown;
    private ImageButton copyButton;
    private MyContact selectedContact;
    private List<MySMS> smsList;
    private SmsFilterListener filterListener;
    private Device device;
    private DeviceActivity activity;
    private int messageFieldHeight;
    private RecyclerView.OnScrollListener scrollListener;
    private boolean firstRefresh = true;


    /**
     * updateFilter calls setSelection, which also fires onItemSelected. The userTouched flag
     * limits reloads to selections made by touch. Without it, a reload would rebuild the filter,
     * trigger another selection and reload again.
     */
    private class SmsFilterListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        boolean userTouched = false;

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (userTouched) {
                userTouched = false;
                if (selectedContact != null) {
                    // Clears the number only if it still holds the previous contact's number, so a
                    // number the user typed is kept.
                    if (selectedContact.getPhoneNumber().equals(phoneNumberField.getText().toString())) {
                        phoneNumberField.setText("");
                    }
                }
                // Position 0 is always the show-all entry that updateFilter inserts first.
                selectedContact = position == 0 ? null : (MyContact)filterSpinner.getSelectedItem();
                if (selectedContact != null) {
                    if (Strings.isBlank(phoneNumberField.getText().toString())) {
                        if (AppUtils.isValidPhoneNumber(selectedContact.getPhoneNumber())) {
                            appendPhoneNumber(selectedContact.getPhoneNumber(), false);
                        }
                    }
                }
                reloadMessages();
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            userTouched = true;
            // Returns false so the spinner still gets the touch and opens its list.
            return false;
        }
    }

    public DeviceSmsController(final Device device, final DeviceActivity activity) {
        this.device = device;
        this.activity = activity;
    }

    /**
     * The id is the group address when it is not blank, else the address. loadMessages and
     * updateFilter group messages by the same key. The footer text must be non-empty, because its
     * first character decides hasContactName.
     */
    private MyContact contactFromSms(final MySMS sms) {
        MyContact contact = new MyContact();
        contact.setId(!Strings.isBlank(sms.getAddress4Group()) ? sms.getAddress4Group() : sms.getAddress());
        // True only when the first character is a letter. For example "Anna" gives true and
        // "+4912" gives false.
        contact.setHasContactName((""+sms.getFooterContactText().charAt(0)).matches(".*[a-zA-Z]+.*"));
        contact.setDisplayName(sms.getFooterContactText());
        contact.setPhoneNumber(sms.getAddress());
        return contact;
    }

    /**
     * Sorts by display name, ignoring case, and moves an entry only past entries of the same kind
     * (named or unnamed). updateFilter puts named contacts at the front, so that block stays ahead
     * of the unnamed ones. After any move, the outer pass starts again.
     */
    private void sortContacts(ArrayList<MyContact> foundContacts) {
        if (foundContacts != null && foundContacts.size() > 1) {
            boolean outerLoop;
            for (int i = 0; i < foundContacts.size(); i++) {
                outerLoop = false;
                for (int j = i + 1; j < foundContacts.size(); j++) {
                    if (foundContacts.get(j).getDisplayName().toUpperCase().compareToIgnoreCase(foundContacts.get(i).getDisplayName().toUpperCase()) < 0) {
                        if (foundContacts.get(j).isHasContactName() == foundContacts.get(i).isHasContactName()) {
                            final MyContact currentContact = foundContacts.remove(j);
                            foundContacts.add(i, currentContact);
                            j--;
                            outerLoop = true;
                        }
                    }
                }
                if (outerLoop) {
                    i = 0;
                }
            }
        }
    }

    private void hideKeyboardAndFocusMain() {
        AppUtils.hideKeyboard(activity);
        activity.findViewById(ResourceUtils.getViewId("deviceMainLayout", activity)).requestFocus();
    }

    /**
     * first=true smooth-scrolls all the way, as used after sending. Otherwise, with more than 4
     * items it jumps near the end and smooth-scrolls the rest. For example, with 10 items it jumps
     * to index 7 and then smooth-scrolls to 9.
     */
    private void scrollToLast(boolean first) {
        if (smsAdapter.getItemCount() > 0) {
            if (first) {
                smsRecycler.smoothScrollToPosition(smsAdapter.getItemCount() - 1);
            } else {
                if (smsAdapter.getItemCount() > 4) {
                    smsRecycler.scrollToPosition(smsAdapter.getItemCount() - 3);
                    // jump close to the end first, then smooth scroll the rest after a short delay
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The wait runs on a helper thread; the scroll itself is posted
                                // back to the view's thread.
                                Thread.sleep(150);
                            } catch (Throwable t) {
                            }
                            smsRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The count is checked again because a reload may have emptied
                                    // the list during the delay.
                                    if (smsAdapter.getItemCount() > 0) {
                                        smsRecycler.smoothScrollToPosition(smsAdapter.getItemCount() - 1);
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    smsRecycler.scrollToPosition(smsAdapter.getItemCount() - 1);
                }
            }
        }
    }

    /**
     * Preselects the conversation of the last SMS in the cache. With no cached SMS it falls back
     * to the show-all entry.
     */
    private void selectLastContact() {
        List<MySMS> smsList = SmsCache.getInstance().getSms(device.getId());
        if (smsList != null && smsList.size() > 0) {
            MySMS sms = smsList.get(smsList.size() - 1);
            selectedContact = contactFromSms(sms);
        } else {
            selectedContact = allContactsEntry();
        }
    }

    /**
     * Static, so it can be called without a controller. Failures are logged and not rethrown.
     */
    public static void requestAllSms(Device device, Context context) {
        try {
            byte[] sms = new SmsRequestAllMessage(device.getId(), context).buildEncryptedMessage();
            AppUtils.sendRequest(sms, device.getId(), device.getIp(), device.getPort());
        } catch (final Throwable t) {
            Logger.error(DeviceSmsController.class.getName(), "sendSMSRequestAll", t);
        }
    }

    /**
     * The first call creates smsList and hands that same list to the adapter. Later calls clear
     * and refill it in place and then notify the adapter. So smsList must never be replaced once
     * the adapter exists.
     */
    private void reloadMessages() {
        synchronized (lock) {
            if (smsList == null) {
                smsList = new ArrayList<>();
                loadMessages();
                smsAdapter = new SmsListAdapter(smsList, activity);
                smsRecycler.setAdapter(smsAdapter);
                if (!smsList.isEmpty()) {
                    scrollToLast(false);
                } else {
                    // An empty cache on the first load asks the device for its SMS once.
                    // firstRefresh stops this from repeating on later empty loads.
                    if (firstRefresh) {
                        firstRefresh = false;
                        refresh(false);
                    }
                }
            } else {
                int old = smsList.size();
                clearSelection();
                smsList.clear();
                loadMessages();
                smsAdapter.notifyDataSetChanged();
                // Posted so the scroll runs after the recycler has laid out the new data.
                smsRecycler.post( new Runnable() {
                    @Override
                    public void run() {
                        if (!smsList.isEmpty()) {
                            scrollToLast(false);
                        }
                    }
                });
            }
            clearSelection();
            hideCopyButton();
        }
    }

    /**
     * Rebuilds the spinner with one entry per grouping key, named from the first SMS seen with
     * that key. Named contacts go first, then the list is sorted, and the show-all entry goes at
     * position 0. The previous selection is restored by id. If that contact is gone, the selection
     * falls back to show-all.
     */
    private void updateFilter() {
        List<MySMS> smsCacheList = SmsCache.getInstance().getSms(device.getId());
        ArrayList<MyContact> foundContacts = new ArrayList<>();
        ArrayList<MyContact> foundContacts4Editor = new ArrayList<>();
        if (smsCacheList != null) {
            for (int i = 0; i < smsCacheList.size(); i++) {
                boolean found = false;
                for (int j = 0; j < foundContacts.size(); j++) {
                    String address4Group = Strings.isBlank(smsCacheList.get(i).getAddress4Group()) ? smsCacheList.get(i).getAddress() : smsCacheList.get(i).getAddress4Group();
                    if (address4Group.equals(foundContacts.get(j).getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    MyContact foundContact = contactFromSms(smsCacheList.get(i));
                    if (!foundContact.isHasContactName()) {
                        foundContacts.add(foundContact);
                    } else {
                        // contact names
                        foundContacts.add(0, foundContact);
                    }
                    foundContacts4Editor.add(0, foundContact);
                    if (foundContacts4Editor.size() > 5) {
                        foundContacts4Editor.remove(5);
                    }
                }
            }
        }
        sortContacts(foundContacts);
        foundContacts.add(0, allContactsEntry());

        final int viewId = ResourceUtils.getViewId("smsFilterSpinner", activity);

        filterAdapter = new ContactFilterAdapter(foundContacts, viewId, activity);
        filterSpinner.setAdapter(filterAdapter);
        if (selectedContact != null) {
            boolean isInList = false;
            for (int i = 0; i < foundContacts.size(); i++) {
                if (selectedContact.getId().equals(foundContacts.get(i).getId())) {
                    filterSpinner.setSelection(i);
                    isInList = true;
                    break;
                }
            }
            if (!isInList) {
                filterSpinner.setSelection(0);
                selectedContact = null;
                loadMessages();
            }
        } else {
            filterSpinner.setSelection(0);
        }
        // Tells the adapter the position actually selected, after the setSelection calls above.
        filterAdapter.setSelectedPosition(filterSpinner.getSelectedItemPosition());
    }

    @SuppressLint("RestrictedApi")
    private void updateEditorVisibility() {
        // Editor visibility comes from settings. toggleEditor writes and saves it.
        boolean hide = SettingsManager2.getInstance().getSettings().isHideSMSEditorContainer();
        if (hide) {
            editorContainer.setVisibility(View.GONE);
            editorArrowUp.setVisibility(View.VISIBLE);
            editorArrowDown.setVisibility(View.GONE);
        } else {
            editorContainer.setVisibility(View.VISIBLE);
            editorArrowUp.setVisibility(View.GONE);
            editorArrowDown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends to smsList, so callers must clear the list first. When the cache has no list for the
     * device, smsList and the filter are left unchanged. Otherwise the filter is rebuilt after
     * every load.
     */
    private void loadMessages() {
        List<MySMS> smsCacheList = SmsCache.getInstance().getSms(device.getId());
        if (smsCacheList != null) {
            if (selectedContact == null || Strings.isBlank(selectedContact.getId())) {
                smsList.addAll(smsCacheList);
            } else {
                for (int i = 0; i < smsCacheList.size(); i++) {
                    // Uses the same grouping address as contactFromSms, so the filter id matches.
                    String address = Strings.toStringOr(smsCacheList.get(i).getAddress4Group(), smsCacheList.get(i).getAddress());
                    if (selectedContact.getId().equals(address)) {
                        smsList.add(smsCacheList.get(i));
                    }
                }
            }
            updateFilter();
        }
    }

    private MyContact allContactsEntry() {
        MyContact contact = new MyContact();
        contact.setId("");
        contact.setDisplayName(ResourceUtils.getString("show_all_sms", activity));
        contact.setHasContactName(true);
        contact.setPhoneNumber("");
        return contact;
    }

    private void showFilter() {
        filterContainer.setVisibility(View.VISIBLE);
    }

    public LinkedHashMap<String, String> getSelectedMessagesMap() {
        return smsAdapter.getSelectedSms();
    }

    public List<String> getSelectedIdList() {
        return smsAdapter.getSelectedIds();
    }

    public void hideCopyButton() {
        copyButton.setVisibility(View.GONE);
    }

    public void hideFilter() {
        filterContainer.setVisibility(View.GONE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @SuppressLint("RestrictedApi")
    private void toggleEditor() {
        if (editorContainer.getVisibility() == View.VISIBLE) {
            editorContainer.setVisibility(View.GONE);
            editorArrowUp.setVisibility(View.VISIBLE);
            editorArrowDown.setVisibility(View.GONE);
            SettingsManager2.getInstance().getSettings().setHideSMSEditorContainer(true);
        } else {
            editorContainer.setVisibility(View.VISIBLE);
            editorArrowUp.setVisibility(View.GONE);
            editorArrowDown.setVisibility(View.VISIBLE);
            SettingsManager2.getInstance().getSettings().setHideSMSEditorContainer(false);
        }
        SettingsManager2.getInstance().save();
    }

    /**
     * When scrolling stops, the filter shows if more content lies below and hides at the bottom of
     * the list.
     */
    private void attachScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerView.canScrollVertically(1)) {
                        if (filterContainer.getVisibility() == View.GONE) {
                            showFilter();
                        }
                    } else {
                        if (filterContainer.getVisibility() == View.VISIBLE) {
                            hideFilter();
                        }
                    }
                }
            }
        };
        smsRecycler.addOnScrollListener(scrollListener);
    }

    /**
     * Order matters. selectLastContact runs before the first load so that load is filtered. The
     * filter, progress bar, copy button and recycler are bound before reloadMessages, because it
     * uses them through refresh, updateFilter and hideCopyButton. The editor views are not used by
     * the load and are bound afterwards.
     */
    public void bindViews() {
        selectLastContact();

        phoneNumberField = (TextView) activity.findViewById(ResourceUtils.getViewId("smsPhoneNumber", activity));

        messageField = (TextView) activity.findViewById(ResourceUtils.getViewId("smsText", activity));
        messageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Sends on the Done action, or on an Enter key-down only, so one Enter press sends
                // once.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendSms(false);
                    handled = true;
                }
                return handled;
            }
        });
        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    messageField.setLines(3);
                    // Keeps the single-line height so it can be restored when focus is lost, after
                    // growing to ViewUtils.getPixels(95).
                    messageFieldHeight = messageField.getHeight();
                    messageField.setHeight(ViewUtils.getPixels(95));
                    messageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                } else {
                    messageField.setHeight(messageFieldHeight);
                    messageField.setLines(1);
                }
            }
        });
        copyButton = (ImageButton) activity.findViewById(ResourceUtils.getViewId("copySMSButton", activity));

        progressBar = (ProgressBar) activity.findViewById(ResourceUtils.getViewId("refreshingSMSProgressBar", activity));

        filterContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("smsFilterContainer", activity));
        filterSpinner = (Spinner) activity.findViewById(ResourceUtils.getViewId("smsFilterSpinner", activity));

        filterListener = new SmsFilterListener();
        filterSpinner.setOnTouchListener(filterListener);
        filterSpinner.setOnItemSelectedListener(filterListener);

        smsRecycler = (RecyclerView) activity.findViewById(ResourceUtils.getViewId("smsRecycler", activity));
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        // 1 is the vertical orientation constant of LinearLayoutManager.
        linearLayoutManager.setOrientation(1);
        smsRecycler.setLayoutManager(linearLayoutManager);

        reloadMessages();

        String initialPhoneNumber = activity.getViewState().getSmsPhoneNumber();
        if (initialPhoneNumber != null) {
            phoneNumberField.setText(initialPhoneNumber);
        }

        editorContainer = (ViewGroup)activity.findViewById(ResourceUtils.getViewId("smsEditorContainer", activity));
        editorArrowUp = (FloatingActionButton)activity.findViewById(ResourceUtils.getViewId("smsEditorContainerArrowUp", activity));
        editorArrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditor();
            }
        });
        editorArrowDown = (FloatingActionButton)activity.findViewById(ResourceUtils.getViewId("smsEditorContainerArrowDown", activity));
        editorArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditor();
            }
        });
        updateEditorVisibility();

        // the scroll listener is attached lazily on the first touch
        smsRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Until the first touch there is no scroll listener, so scrolls made by loading do
                // not show or hide the filter. Returning false lets the recycler still handle the
                // touch.
                if (scrollListener == null) {
                    attachScrollListener();
                }
                return false;
            }
        });
    }

    public void resetSelection() {
        hideCopyButton();
        clearSelection();
    }

    public void resetSelectionAndHide() {
        hideCopyButton();
        clearSelection();
    }

    /**
     * Asks the device only when it is online and its IP is known. The progress bar stays visible
     * until onRefreshComplete or hideProgress.
     */
    public void refresh(boolean showOfflineToast) {
        try {
            if (device.isOnline() && device.getIp() != null) {
                progressBar.setVisibility(View.VISIBLE);
                requestAllSms(device, activity);
            } else {
                if (showOfflineToast) {
                    ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("device_is_offline", activity), activity);
                }
            }
        } catch (Throwable t) {
            Logger.error(logTag, "refresh", t);
        }
    }

    public void clearSelection() {
        smsAdapter.clearSelection();
    }

    /**
     * The number field may hold several numbers separated by commas. Each one is trimmed, blanks
     * are skipped, and one MySMS is sent per number. For example, "123 , 456" sends two messages.
     * With a blank message nothing happens. With a message but no number, a toast is shown.
     */
    public void sendSms(boolean closeKeyboard) {
        if (device.isOnline() && device.getIp() != null) {
            final String message = messageField.getText().toString();
            final String phoneNumberList = phoneNumberField.getText().toString();
            if (!Strings.isBlank(phoneNumberList) && !Strings.isBlank(message)) {
                final String[] phoneNumbers = phoneNumberList.split(",");
                for (int i = 0; i < phoneNumbers.length; i++) {
                    String phoneNumber = phoneNumbers[i].trim();
                    if (!Strings.isBlank(phoneNumber)) {
                        MySMS sms = new MySMS();
                        sms.setAddress(phoneNumber);
                        sms.setBody(message);
                        sms.setDate(new Date());
                        sms.setType(Constants.Ownership.My.getCode());
                        sms.setSimId("");
                        if (closeKeyboard) {
                            hideKeyboardAndFocusMain();
                        }
                        SmsCache.getInstance().sendSmsToDevice(sms, device.getId());
                    }
                }
                // The text is cleared only after every number has been sent.
                messageField.setText("");
                scrollToLast(true);
            } else if (Strings.isBlank(phoneNumberList) && !Strings.isBlank(message)) {
                ToastUtils.showLongToast(ResourceUtils.getString("sms_phone_number_missing", activity), activity);
            }
        } else {
            ToastUtils.showLongToast(ResourceUtils.getString("sms_send_offline", activity), activity);
        }
    }

    /**
     * Invalid numbers are ignored. The " , " separator matches the comma split and trim in
     * sendSms. With append false, or an empty field, the field is replaced.
     */
    public void appendPhoneNumber(final String phoneNumber, final boolean append) {
        if (AppUtils.isValidPhoneNumber(phoneNumber)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        phoneNumberField.setText(append && !Strings.isBlank(phoneNumberField.getText().toString()) ?
                                phoneNumberField.getText().toString() + " , " + phoneNumber : phoneNumber);
                    }
                }
            });
        }
    }

    public void showCopyButton() {
        copyButton.setVisibility(View.VISIBLE);
    }

    public void toggleFilter() {
        if (filterContainer.getVisibility() == View.VISIBLE) {
            hideFilter();
        } else {
            showFilter();
        }
    }

    @SuppressLint("RestrictedApi")
    public void showEditor() {
        if (editorContainer.getVisibility() == View.GONE) {
            editorContainer.setVisibility(View.VISIBLE);
            editorArrowUp.setVisibility(View.GONE);
            editorArrowDown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Can be called from any thread. The progress bar and reload run on the UI thread.
     */
    public void onRefreshComplete() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    progressBar.setVisibility(View.GONE);
                    reloadMessages();
                }
            }
        });
    }

    /**
     * Output follows the cache order, not the order of selection. Each message is the subject, a
     * newline and the body when the subject is not blank, else just the body. Messages are joined
     * by newlines. Locks are taken as lock, then the adapter's selectionLock. An empty result
     * leaves the clipboard untouched, but the selection is always reset.
     */
    public void copySelectedMessages() {
        StringBuilder messages = new StringBuilder();
        synchronized (lock) {
            List<String> idsToCopy = getSelectedIdList();
            if (idsToCopy.size() > 0) {
                synchronized (smsAdapter.selectionLock) {
                    List<MySMS> allMessages = SmsCache.getInstance().getSms(device.getId());
                    boolean first = true;
                    for (int i = 0; i < allMessages.size(); i++) {
                        for (int j = 0; j < idsToCopy.size(); j++) {
                            if (allMessages.get(i).getId().equals(idsToCopy.get(j))) {
                                if (!first) {
                                    messages.append("\n");
                                }
                                messages.append(!Strings.isBlank(allMessages.get(i).getSubject()) ? allMessages.get(i).getSubject() + "\n" + allMessages.get(i).getBody() : allMessages.get(i).getBody());
                                first = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        String clipboardMessage = messages.toString();
        if (!Strings.isBlank(clipboardMessage)) {
            ClipboardController.getInstance().setClipboardText(clipboardMessage, false);
        }
        resetSelection();
    }

    public void confirmDelete() {
        synchronized (lock) {
            // The ids are captured when the dialog is built. Confirming deletes exactly these,
            // even if the selection changes while the dialog is open.
            final List<String> selectedIdList = getSelectedIdList();

            String title = selectedIdList.size() == 1 ? ResourceUtils.getString("sms_delete_title", activity) : ResourceUtils.getString("message_delete_multi_title", activity);
            String message = selectedIdList.size() == 1 ? ResourceUtils.getString("sms_delete_question", activity) : ResourceUtils.getString("message_delete_multi_question", activity);

            new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (lock) {
                                SmsCache.getInstance().deleteSms(device.getId(), selectedIdList, false);
                                resetSelectionAndHide();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }
    /**
     * The ids are collected from the cache when the user confirms, not when the dialog opens. A
     * device with no cached list deletes nothing.
     */
    public void confirmDeleteAll() {
        new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                .setTitle(ResourceUtils.getString("sms_delete_all_title", activity))
                .setMessage(ResourceUtils.getString("sms_delete_all_question", activity))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (lock) {
                            try {
                                List<MySMS> allMessages = SmsCache.getInstance().getSms(device.getId());
                                if (allMessages != null) {
                                    List<String> deleteAllIds = new ArrayList<>();
                                    for (int i = 0; i < allMessages.size(); i++) {
                                        deleteAllIds.add(allMessages.get(i).getId());
                                    }
                                    SmsCache.getInstance().deleteSms(device.getId(), deleteAllIds, true);
                                    resetSelectionAndHide();
                                }
                            } catch (final Throwable t) {
                                Logger.error(logTag, "deleteAll", t);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
