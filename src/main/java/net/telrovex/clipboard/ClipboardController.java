package net.telrovex.clipboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.files.ContainerStorage;
import app.protocol.messages.ClipboardMessage;
import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;

import java.util.ArrayList;
import java.util.List;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;

/**
 * Process-wide singleton that keeps the private clip history, persisted as "clips_container". It
 * also watches the system clipboard and pushes changes to online devices.
 */
public final class ClipboardController {

    private final String tag = ClipboardController.class.getName();

    private static final ClipboardController instance = new ClipboardController();

    private ClipboardController() {}

    public static ClipboardController getInstance() {
        return instance;
    }

    private ClipboardManager.OnPrimaryClipChangedListener listener;
    protected Context context;
    private Clips clips;
    private String lastText;
    /**
     * Set only at the end of init, after clips is non-null. waitForReady polls it.
     */
    private volatile boolean ready = false;

    /**
     * Used only as a monitor. It guards clips, listener and the history edits.
     */
    public final StringBuilder lock = new StringBuilder(0);

    private void saveClips() {
        if (clips != null) {
            // Stored indexes are renumbered to list order before every save, so each index equals
            // the clip's position.
            updateIndexes(clips);
            ContainerStorage.save(clips, "clips_container", null, context);
        }
    }

    private void updateIndexes(Clips clips) {
        if (clips != null) {
            for (int i = 0; i < clips.getClips().size(); i++) {
                MyClip clip = clips.getClips().get(i);
                clip.setIndex(i);
            }
        }
    }

    private Clips loadClips() {
        Clips clips = (Clips) ContainerStorage.load("clips_container", null, context);

        updateIndexes(clips);
        return clips;
    }

    public List<MyClip> getClips() {
        waitForReady();
        return clips.getClips();
    }

    public void init(Context context) {
        if (!ready) {
            synchronized (lock) {  // double-checked so that only the first caller initializes
                if (!ready) {
                    this.context = context;

                    // The clipboard listener is registered before the history is loaded.
                    addPublicListener();

                    clips = loadClips();
                    // A null load means nothing is stored yet. An empty history is created and
                    // saved at once.
                    if (clips == null) {
                        clips = new Clips();
                        clips.setClips(new ArrayList<MyClip>());
                        saveClips();
                    }
                    ready = true;
                }
            }
        }
    }

    /**
     * Spins in 10 ms steps until init has finished and swallows interrupts. If init is never
     * called, callers block forever.
     */
    private void waitForReady() {
        while (!ready) {
            try {
                Thread.sleep(10);
            } catch (Throwable e) {}
        }
    }

    private synchronized void onClipboardChanged() {
        synchronized (lock) {
            try {
                sendLatestPublic();
            } catch (Throwable e) {
                Logger.error(tag, "perform", e);
            }
        }
    }

    public void sendToOnlineDevices(String text) {
        waitForReady();
        try {
            if (!Strings.isBlank(text)) {
                ArrayList<Device> devices = DeviceManager.getInstance().getAuthorizedDevices();
                for (int i = 0; i < devices.size(); i++) {
                    Device device = devices.get(i);
                    // Only online devices with their clipboard-send flag set receive automatic
                    // sends. No "sending" toast is shown for these.
                    if (device.isOnline() && device.isSendClipboard()) {
                        sendToDevice(device, text, false);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(tag, "autoSend", e);
        }
    }

    private void sendLatestPublic() {
        try {
            String text = getPublicClipboardText();
            sendToOnlineDevices(text);
        } catch (Throwable e) {
            Logger.error(tag, "autoSend", e);
        }
    }

    private void addPublicListener() {
        try {
            synchronized (lock) {
                if (listener != null) {
                    removePublicListener();
                }
                listener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        onClipboardChanged();
                    }
                };
                android.content.ClipboardManager clipService = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipService.addPrimaryClipChangedListener(listener);
            }
        } catch (Throwable e) {
            Logger.error(tag, "createPublicListener", e);
        }
    }

    private void removePublicListener() {
        try {
            synchronized (lock) {
                if (listener != null) {
                    android.content.ClipboardManager clipService = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipService.removePrimaryClipChangedListener(listener);
                    listener = null;
                }
            }
        } catch (Throwable e) {
            Logger.error(tag, "removePublicListener", e);
        }
    }

    public String getPublicClipboardText() {
        waitForReady();
        String text = null;
        try {
            ClipData clipData = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            if (clipData != null) {
                // Only the first item is read. A non-text item yields null.
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null) {
                    if (item.getText() != null) {
                        text = item.getText().toString();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(tag, "getLatestPublic", e);
        }
        return text;
    }

    public void setClipboardText(String text, boolean force) {
        waitForReady();
        try {
            addClip(text);

            // The system clipboard is written unless the internal clipboard is enabled and set to
            // internal-only; force always writes. The clip is added to the history first in every
            // case.
            if (!SettingsManager2.getInstance().getSetting().isClipboardEnableInternal() || !SettingsManager2.getInstance().getSetting().isClipboardUseOnlyInternal() || force) {
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(ResourceUtils.getString("app_name", context), text));
            }
        } catch (Throwable e) {
            Logger.error(tag, "set", e);
        }
    }

    public void clearClipboard() {
        synchronized (lock) {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(ResourceUtils.getString("app_name", context), ""));
        }
    }

    private void sendIfAllowed(String text, Device device, Activity context) {
        waitForReady();
        try {
            if (Strings.isBlank(text)) {
                ToastUtils.showLongToast(ResourceUtils.getString("clipboard_is_empty", this.context), this.context);
                return;
            }

            Setting setting = SettingsManager2.getInstance().getSetting();
            boolean alwaysSend = false;
            // Authorized devices skip the prompt if the setting allows it or if the device has
            // clipboard sending enabled. Unauthorized devices skip it only through their own
            // setting. Every other case asks for confirmation.
            if (DeviceManager.getInstance().isAuthorized(device.getId())) {
                if (setting.isClipboardWithoutPromptAuthorized()) {
                    alwaysSend = true;
                }

                if (device.isSendClipboard()) {
                    alwaysSend = true;
                }
            } else {
                if (setting.isClipboardWithoutPromptUnauthorized()) {
                    alwaysSend = true;
                }
            }

            if (alwaysSend) {
                sendToDevice(device, text, true);
            } else {
                showConfirmDialog(device, text, context);
            }
        } catch (Throwable e) {
            Logger.error(tag, "send", e);
        }
    }

    private void sendToDevice(Device device, String text, boolean showSendingMsg) {
        try {
            if (showSendingMsg) {
                ToastUtils.showLongToast(ResourceUtils.getString("clipboard_sending", context), context);
            }
            String ip = device.getIp();
            // A device without an IP gets nothing. Failures here are dropped without logging.
            if (ip != null) {
                byte[] msg = new ClipboardMessage(text, device.getId(), context).buildPacket();
                AppUtils.sendPacket(msg, device.getId(), ip, device.getPort());
            }
        } catch (Throwable e0) {}
    }

    private void showConfirmDialog(Device device, String text, Activity context) {
        // The message template takes the device name for "$1" and a 25-character preview for "$2".
        // An edited name wins over the reported one when it is non-empty.
        String textNoBreaks = AppUtils.abbreviate(text, 25, true);
        String msg = ResourceUtils.getString("clipboard_send_question", context);
        String name = (String) Strings.firstNonEmpty(device.getEditedName(), device.getName());
        msg = StringReplacer.replaceAll(StringReplacer.replaceAll(msg, "$1", name), "$2", textNoBreaks);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtils.getDialogTheme(context));
        builder.setTitle(ResourceUtils.getString("settings_clipboard_title", context))
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendToDevice(device, text, true);
                            }
                        })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public void sendPrivate(Device device, Activity context) {
        waitForReady();
        try {
            // This is the text last passed to addClip, which may be null. In that case the "empty"
            // toast is shown.
            String text = getLastText();
            sendIfAllowed(text, device, context);
        } catch (Throwable e) {
            Logger.error(tag, "sendPrivate", e);
        }
    }

    public void sendPublic(Device device, Activity context) {
        waitForReady();
        try {
            String text = getPublicClipboardText();
            sendIfAllowed(text, device, context);
        } catch (Throwable e) {
            Logger.error(tag, "sendPublic", e);
        }
    }

    public void setFromOther(String text) {
        waitForReady();
        try {
            // The listener is detached around the write so that text received from another device
            // is not treated as a local change and sent back out.
            removePublicListener();
            setClipboardText(text, false);
            addPublicListener();
        } catch (Throwable e) {
            Logger.error(tag, "setFromOther", e);
        }
    }

    public void updateClipText(int position, String text) {
        waitForReady();
        synchronized (lock) {
            // An out-of-range position throws to the caller. Only the persisted list is changed
            // here.
            MyClip clip = clips.getClips().get(position);
            clip.setText(text);
            saveClips();
        }
    }

    public void removeClip(int position) {
        waitForReady();
        synchronized (lock) {
            clips.getClips().remove(position);
            saveClips();
        }
    }

    public int pin(int position) {
        waitForReady();
        int newPosition;
        synchronized (lock) {
            MyClip clip = clips.getClips().get(position);
            clip.setPinned(true);
            newPosition = reposition(position);
            saveClips();
        }
        return newPosition;
    }

    public int unpin(int position) {
        waitForReady();
        int newPosition;
        synchronized (lock) {
            MyClip clip = clips.getClips().get(position);
            clip.setPinned(false);
            newPosition = reposition(position);
            saveClips();
        }
        return newPosition;
    }

    /**
     * Moves the clip at position to the boundary between the pinned block at the front and the
     * unpinned block. Returns its new index. The scan skips the clip itself and stops at the first
     * unpinned one. f is then the last pinned index before it, and l is that unpinned index. For
     * example, pinning index 3 of [P,U,U,U] gives f=0 and l=1, so the clip goes to 1 and the list
     * becomes [P,P,U,U]. Unpinning index 0 of [P,P,U,U] gives f=1 and l=2, so the clip goes to 1
     * and ends up as the first unpinned clip.
     */
    private int reposition(int position) {
        int newIndex = -1;
        try {
            int f = -1;
            int l = -1;
            for (int i = 0; i < clips.getClips().size(); i++) {
                if (position == i) {
                    continue;
                }

                MyClip clip = clips.getClips().get(i);
                if (clip.isPinned()) {
                    f = i;
                } else {
                    l = i;
                }

                if (l != -1) {
                    break;
                }
            }

            int last = clips.getClips().size() - 1;
            MyClip positionedClip = clips.getClips().get(position);
            if (positionedClip.isPinned()) {
                if (f != -1) {
                    newIndex = Math.min(last, f + 1);
                } else if (l != -1) {
                    newIndex = Math.max(0, l - 1);
                }
            } else {
                if (l != -1) {
                    newIndex = Math.max(0, l - 1);
                } else if (f != -1) {
                    newIndex = Math.min(last, f + 1);
                }
            }

            // No other clip was found, so the list has one element.
            if (newIndex == -1) {
                newIndex = 0;
            }

            // The index is computed on the list before removal. The l-1 accounts for the removed
            // element that sat before l.
            clips.getClips().add(newIndex, clips.getClips().remove(position));
        } catch (Throwable e) {
            Logger.errorWithMessage(tag, "setPinnedPrivate", e.toString(), e);
        }

        return newIndex;
    }

    public String getLastText() {
        return lastText;
    }

    public void loadFromBackup(BackupContainer backup) {
        synchronized (lock) {
            // Replaces the whole history. Indexes are renumbered by saveClips.
            clips = backup.getClips();
            saveClips();
        }
    }

    /**
     * Records text as lastText even when it is null. A non-null text is placed as a new unpinned
     * clip at the head of the unpinned block. Any equal existing clip is removed first, even a
     * pinned one. Returns the insert position, or -1 when the text is null or was already present.
     */
    public int addClip(final String text) {
        waitForReady();
        synchronized (lock) {
            int clipPosition = -1;
            lastText = text;
            if (text != null) {
                boolean exists = false;
                for (int i = 0; i < clips.getClips().size(); i++) {
                    MyClip clip = clips.getClips().get(i);
                    if (text.equals(clip.getText())) {
                        clips.getClips().remove(i);
                        exists = true;
                        break;
                    }
                }

                // If every clip is pinned, the new clip goes at the end.
                int firstNonPinnedPosition = clips.getClips().size();
                for (int i = 0; i < clips.getClips().size(); i++) {
                    MyClip clip = clips.getClips().get(i);
                    if (!clip.isPinned()) {
                        firstNonPinnedPosition = i;
                        break;
                    }
                }

                MyClip clip = new MyClip();
                clip.setText(text);
                clip.setPinned(false);
                clips.getClips().add(firstNonPinnedPosition, clip);
                clipPosition = firstNonPinnedPosition;

                // Keeps at most 20 unpinned clips. Once the unpinned count passes 20, removal
                // starts from the index where that happened.
                int count = 0;
                int firstPositionToRemove = -1;
                for (int i = 0; i < clips.getClips().size(); i++) {
                    clip = clips.getClips().get(i);

                    if (!clip.isPinned()) {
                        count++;

                        if (count > 20) {
                            if (firstPositionToRemove == -1) {
                                firstPositionToRemove = i;
                            }
                        }
                        if (firstPositionToRemove != -1) {
                            clips.getClips().remove(firstPositionToRemove);
                        }
                    }
                }

                saveClips();

                if (exists) {
                    clipPosition = -1;
                }
            }
            return clipPosition;
        }
    }

    private LinearLayout foregroundView;

    /**
     * A non-null foregroundView means the window is shown or its add is pending, so repeated calls
     * return early. The overlay type needs the draw-over-other-apps permission.
     * FLAG_NOT_TOUCH_MODAL lets touches outside the small bottom-right window reach the windows
     * behind it.
     */
    public void showKeepInForegroundWindow(final Context context) {
        try {
            if (foregroundView != null) {
                return;
            }

            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            final WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

            parameters.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            parameters.x = 0;
            parameters.y = 0;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            foregroundView = new LinearLayout(context);

            ViewGroup view = (ViewGroup) inflater.inflate(ResourceUtils.getLayoutId("clipboard_fg_window", context), foregroundView, true);

            // Posted to the main looper because windows are added on the UI thread. Monitoring
            // starts only once addView has succeeded.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    try {
                        windowManager.addView(foregroundView, parameters);

                        startMonitor();
                    } catch (Throwable e0) {
                        Logger.error(tag, "showKeepInForegroundWindow", e0);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.error(tag, "showKeepInForegroundWindow", e);
        }
    }

    /**
     * Each call starts a thread that runs for the life of the process. It reads the clipboard
     * every 5 s and logs only the text length.
     */
    private void startMonitor() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                waitForReady();
                while (true) {
                    try {
                        Thread.sleep(5000);
                    } catch (Throwable e) {
                    }

                    String clipboardText = getPublicClipboardText();
                    Logger.debug(tag, "monitor", "clipboard text length=" + (clipboardText == null ? 0 : clipboardText.length()));
                }
            }
        });
        t.start();
    }

    public void hideKeepInForegroundWindow(final Context context) {
        try {
            if (foregroundView != null) {
                // foregroundView is cleared only after the posted removal runs. Until then,
                // showKeepInForegroundWindow still returns early.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        try {
                            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                            windowManager.removeView(foregroundView);
                            foregroundView = null;
                        } catch (Throwable e0) {
                            Logger.error(tag, "closeKeepInForegroundWindow", e0);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            Logger.error(tag, "createKeepInForegroundWindow", e);
        }
    }

}
