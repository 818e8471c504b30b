/*
 * Drives a share screen that takes content from an incoming send intent and delivers it to chosen
 * devices. start reads the intent into sharedText, sharedUri or sharedUris. Then, on the UI
 * thread, it either auto-shares to a single default device or builds the device list. The
 * selection is held in selectedDeviceIds as a comma-wrapped string such as ",a,b,".
 * updateShareTitle updates it and resolveSelectedDevices expands it into concrete ids.
 * onButtonClick sends text as messages, one Uri as a file or stream, or many Uris via a broadcast,
 * and closes the activity once anything was sent.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.files.FileTypes;
import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.ui.ShareUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceSelectAdapter;
import net.telrovex.file.FileTransferManager;
import net.telrovex.message.MessageManager;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

public final class ShareController {

    private static final String TAG = "net.telrovex.activity.i0";

    /**
     * Guarded by lock so only one background refresh runs at a time. devicesLoaded becomes true
     * after the first refresh finishes and makes later refreshes restart the network scan.
     */
    private boolean refreshing = false;
    private boolean devicesLoaded = false;
    /**
     * Used only as the monitor for the refreshing check-and-set.
     */
    private final StringBuilder lock = new StringBuilder(0);

    private DeviceSelectAdapter deviceAdapter;

    /**
     * Filled by readIntent. onButtonClick checks sharedText first, then sharedUri or sharedUris.
     */
    private List<String> sharedUris;
    private Uri sharedUri;
    private String sharedText;
    /**
     * Current selection as ids wrapped in commas, e.g. ",a,b,"; "," or blank means nothing is
     * chosen. The auto-share and preselected paths store a bare id instead.
     */
    private String selectedDeviceIds;
    private String preselectedDeviceId;
    private Activity activity;
    private RecyclerView devicesRecycler;
    /**
     * Null until updateDeviceList first runs.
     */
    private List<Device> devices;
    /**
     * Set by autoShareToDefaultDevice whenever exactly one authorized online id exists, even when
     * that device is then not used.
     */
    private Device autoDevice;

    /**
     * Reloads devices and rebuilds the list UI. With no devices it shows the empty view, starts
     * scanning and starts a background refresh that calls back here once devices appear. Otherwise
     * it puts the previously chosen online devices first and restores that selection in the
     * adapter.
     */
    private void updateDeviceList() {
        devices = DeviceManager.getInstance().getDeviceList(true);
        // Clears the selection first, so the share button stays hidden until a device is chosen.
        updateShareTitle(",");
        if (devices.size() == 0) {
            NetworkScanner.getInstance().start();
            activity.findViewById(ResourceUtils.getViewId("devices4ShareRecycler", activity)).setVisibility(View.GONE);
            activity.findViewById(ResourceUtils.getViewId("emptyTextContainer", activity)).setVisibility(View.VISIBLE);
            refreshDevicesAsync();
            ImageButton btn = activity.findViewById(ResourceUtils.getViewId("refreshButton", activity));
            // Each click starts another refresh; refreshDevicesAsync returns at once while one is
            // still running.
            btn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showLongToast(ResourceUtils.getString("refreshing", activity), activity);
                    refreshDevicesAsync();
                 }
            });
        } else {
            // When sharing text, a pseudo-device for this device is appended. Its id is the ME
            // filter code, which resolveSelectedDevices passes through unchanged.
            if (sharedText != null && !DeviceUtils.isTextShareUnsupported()) {
                Device deviceMe = new Device();
                deviceMe.setId("" + Constants.DeviceListFilter.ME.getCode());
                deviceMe.setName(ResourceUtils.getString(Constants.DeviceListFilter.ME.getLabel(), activity));
                devices.add(deviceMe);
            }
            // Move last selected devices first
            var selectedDevices = SettingsManager2.getInstance().getSettings().getLastSelectedDeviceId4Share();
            // A saved value with no comma cannot be in the ",id," form, so it is replaced by an
            // empty selection.
            if (selectedDevices == null || selectedDevices.indexOf(",") == -1) {
                selectedDevices = ",";
            }
            // Repeats until no double comma remains, e.g. ",a,,,b," ends as ",a,b,", so every id
            // stays matchable as ",id,".
            while (selectedDevices.indexOf(",,") != -1) {
                selectedDevices = StringReplacer.replaceAll(selectedDevices, ",,", ",");
            }
            // Drops ids missing from the list, then ids of offline devices. updateShareTitle
            // stores the result in selectedDeviceIds, which the reorder loop below reads.
            selectedDevices = removeUnknownDeviceIds(selectedDevices);
            selectedDevices = removeOfflineDeviceIds(selectedDevices);
            updateShareTitle(selectedDevices);
            // Moving a match to the front shifts the already checked items up by one, so index i+1
            // still holds the next unchecked device. Selected devices end up in reverse order:
            // [x,a,y,b] with a and b selected becomes [b,a,x,y].
            for (int i = 0; i < devices.size(); i++) {
                if (selectedDeviceIds.contains("," + devices.get(i).getId() + ",")) {
                    devices.add(0, devices.remove(i));
                }
            }
            activity.findViewById(ResourceUtils.getViewId("devices4ShareRecycler", activity)).setVisibility(View.VISIBLE);
            activity.findViewById(ResourceUtils.getViewId("emptyTextContainer", activity)).setVisibility(View.GONE);
            if (devices != null) {
                devicesRecycler = activity.findViewById(ResourceUtils.getViewId("devices4ShareRecycler", activity));
                // Up to 10 devices use a vertical list with adapter mode 1; 11 or more use a
                // four-column grid with mode 2.
                if (devices.size() <= 10) {
                    deviceAdapter = new DeviceSelectAdapter(devices, selectedDeviceIds, this, 1, activity);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
                    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    devicesRecycler.setLayoutManager(linearLayoutManager);
                } else {
                    deviceAdapter = new DeviceSelectAdapter(devices, selectedDeviceIds, this, 2, activity);
                    devicesRecycler.setLayoutManager(new GridLayoutManager(activity, 4));
                }
                devicesRecycler.setAdapter(deviceAdapter);
            }
        }
    }

    /**
     * Builds the list and wires the close and share buttons. A device id passed in the intent as
     * shareDeviceId replaces the selection and shares immediately, without waiting for a tap.
     */
    private void initShareView() {
        updateDeviceList();
        setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("action_share_listener_close", activity)));
        // Share button
        setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("action_share", activity)));
        if (preselectedDeviceId != null) {
            selectedDeviceIds = preselectedDeviceId;
            onButtonClick(null, "action_share");
        }
    }

    /**
     * Puts the share button back in place of the spinner after a send fails or finds no target.
     */
    private void hideProgress() {
        var shareButton = activity.findViewById(ResourceUtils.getViewId("action_share", activity));
        var waitProgressBar = (ProgressBar) activity.findViewById(ResourceUtils.getViewId(("waitProgressBar"), activity));
        shareButton.setVisibility(View.VISIBLE);
        waitProgressBar.setVisibility(View.GONE);
    }

    /**
     * Uses the bare id as the selection; resolveSelectedDevices splits on commas, so a single id
     * without surrounding commas still resolves.
     */
    private void shareToAutoDevice() {
        selectedDeviceIds = autoDevice.getId();
        onButtonClick(null, "action_share_auto");
    }

    // Default device.
    private boolean autoShareToDefaultDevice() {
        var result = false;
        if (!SettingsManager2.getInstance().getSettings().isIgnoreDefaultDevice()) {
            var deviceIds = DeviceManager.getInstance().getIdsForType("" + Constants.DeviceListFilter.AUTH_ONLINE.getCode());
            if (deviceIds != null && deviceIds.size() == 1) {
                var authorizedDevice = DeviceManager.getInstance().findAuthorizedDevice(deviceIds.get(0));
                autoDevice = authorizedDevice;
                if (authorizedDevice.isDefaultDevice() && authorizedDevice.isOnline()) {
                    result = true;
                }
            }
            if (result) {
                shareToAutoDevice();
            }
        }
        return result;
    }

    private void closeActivity() {
        activity.finish();
    }

    /**
     * Fills the shared-content fields from the launching intent. Any exception is logged and keeps
     * whatever was already set, so a partly read intent can still reach the send paths.
     */
    private void readIntent(final Context context) {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getType();
                if (intent.getExtras() != null) {
                    // Read for every intent that has extras, whatever its action.
                    preselectedDeviceId = intent.getExtras().getString("shareDeviceId");
                    if (Intent.ACTION_SEND.equals(action) && type != null) {
                        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if ("text/plain".equals(type) && sharedText != null) {
                            // Text beginning with "file" is URL-decoded before use as a path, e.g.
                            // "%20" becomes a space.
                            if (sharedText.startsWith("file")) {
                                sharedText = URLDecoder.decode(sharedText, "UTF-8");
                            }
                            // Text naming an existing file outside the app's data directory is
                            // shared as a file Uri instead. Clearing sharedText routes
                            // onButtonClick to the file path.
                            var file = new File(sharedText);
                            if (file.exists() && !isAppPrivateFile(file, context)) {
                                sharedUri = ShareUtils.getFileUri(file, context);
                                sharedText = null;
                            }
                        } else {
                            // Other types take the single stream Uri. A file: Uri inside the app's
                            // data directory is discarded and reported as unshareable.
                            sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            if (sharedUri != null && "file".equalsIgnoreCase(sharedUri.getScheme()) && sharedUri.getPath() != null
                                    && isAppPrivateFile(new File(sharedUri.getPath()), context)) {
                                sharedUri = null;
                            }
                            if (sharedUri == null) {
                                ToastUtils.showLongToast(ResourceUtils.getString("share_listener_cant_share", activity), activity);
                            }
                        }
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                        // Collects Uri strings from ClipData first, and reads the list extras only
                        // if that yields nothing.
                        sharedUris = new ArrayList<>();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ClipData clipData = intent.getClipData();
                            if (clipData != null) {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    var item = clipData.getItemAt(i);
                                    String str = null;
                                    // Below Android Q, coerceToText is tried first and its
                                    // failures are ignored; a blank result falls back to the
                                    // item's Uri.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        try {
                                            str = item.coerceToText(context).toString();
                                        } catch (Throwable ignored) {}
                                    }
                                    if (Strings.isBlank(str)) {
                                        str = item.getUri().toString();
                                    }
                                    if (!Strings.isBlank(str)) {
                                        if (str.startsWith("file")) {
                                            str = URLDecoder.decode(str, "UTF-8");
                                        }
                                        // Entries resolving inside the app's data directory are
                                        // skipped; content Uris and other schemes pass without a
                                        // path check.
                                        if (!refersToAppPrivateFile(str, context)) {
                                            sharedUris.add(str);
                                        }
                                    }
                                }
                            }
                        }
                        if (sharedUris.isEmpty()) {
                            Bundle bundle = intent.getExtras();
                            if (bundle != null) {
                                // A list under "mix_stream_uri" takes precedence over the standard
                                // EXTRA_STREAM list. A value that is not a List is ignored.
                                Object obj = bundle.get("mix_stream_uri");
                                if (obj == null || !(obj instanceof List)) {
                                    obj = bundle.get(Intent.EXTRA_STREAM);
                                }
                                if (obj != null && obj instanceof List) {
                                    var objs = (List<?>) obj;
                                    for (int i = 0; i < objs.size(); i++) {
                                        obj = objs.get(i);
                                        // Only entries starting with "file" are URL-decoded.
                                        var str = obj instanceof String ? (String) obj : obj.toString();
                                        if (str.startsWith("file")) {
                                            str = URLDecoder.decode(str, "UTF-8");
                                        }
                                        if (!refersToAppPrivateFile(str, context)) {
                                            sharedUris.add(str);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "getIntent", e);
            Logger.logErrorWithContext(TAG, "getIntent", activity, e);
        }
    }

    /**
     * Canonical paths resolve symlinks and ".." before comparing, so "/d/app/../app/x" still
     * matches a data dir "/d/app". The appended separator keeps a sibling such as "/d/app2" from
     * matching. Any failure counts as private, so the entry is dropped.
     */
    private static boolean isAppPrivateFile(File file, Context context) {
        try {
            var dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            var path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Only strings starting with "file" (parsed as a Uri) or "/" (a raw path) are checked;
     * anything else, such as a content Uri, returns false.
     */
    private static boolean refersToAppPrivateFile(String str, Context context) {
        String path = null;
        if (str.startsWith("file")) {
            path = Uri.parse(str).getPath();
        } else if (str.startsWith("/")) {
            path = str;
        }
        return path != null && isAppPrivateFile(new File(path), context);
    }

    /**
     * Turns the comma string into target ids. Each non-blank token except the ME code is expanded
     * with getIdsForType, then blanks and duplicates are removed.
     */
    private List<String> resolveSelectedDevices() {
        selectedDeviceIds = removeUnknownDeviceIds(selectedDeviceIds);
        // split keeps a leading empty token, which the blank check skips, and drops the trailing
        // one: ",a,b," gives ["", "a", "b"].
        var deviceIds = selectedDeviceIds.split(",");
        var destDeviceIds = new ArrayList<String>();
        // Add types
        for (int i = 0; i < deviceIds.length; i++) {
            if (!Strings.isBlank(deviceIds[i])) {
                if ((String.valueOf(Constants.DeviceListFilter.ME.getCode())).equals(deviceIds[i])) {
                    destDeviceIds.add(deviceIds[i]);
                } else {
                    destDeviceIds.addAll(DeviceManager.getInstance().getIdsForType(deviceIds[i]));
                }
            }
        }
        // Remove dups and empty
        for (int i = 0; i < destDeviceIds.size(); i++) {
            // After a removal the index steps back, so the element shifted into this slot is
            // checked too; e.g. [a, "", b, a] becomes [a, b].
            if (Strings.isBlank(destDeviceIds.get(i))) {
                destDeviceIds.remove(i);
                i--;
            } else {
                for (int j = i + 1; j < destDeviceIds.size(); j++) {
                    if (destDeviceIds.get(i).equals(destDeviceIds.get(j))) {
                        destDeviceIds.remove(j);
                        j--;
                    }
                }
            }
        }
        return destDeviceIds;
    }

    /**
     * Keeps only ids reported online, stepping the index back after each removal so no entry is
     * skipped.
     */
    public static List<String> getOnlineDeviceIds(String type) {
        var deviceIds = DeviceManager.getInstance().getIdsForType(type);
        for (int i = 0; i < deviceIds.size(); i++) {
            if (!DeviceManager.getInstance().isOnline(deviceIds.get(i))) {
                deviceIds.remove(i);
                i --;
            }
        }
        return deviceIds;
    }
    /**
     * Hides the share button behind a spinner while a send is in progress, so it cannot be tapped
     * again.
     */
    private void showProgress() {
        var shareButton = activity.findViewById(ResourceUtils.getViewId("action_share", activity));
        var waitProgressBar = (ProgressBar) activity.findViewById(ResourceUtils.getViewId(("waitProgressBar"), activity));
        shareButton.setVisibility(View.GONE);
        waitProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes each ",id," whose id is not in the loaded device list, e.g. ",a,x," with only a
     * loaded gives ",a,". The match needs commas on both sides, so a bare id, such as the one set
     * by shareToAutoDevice, is never removed.
     */
    private String removeUnknownDeviceIds(String deviceIds) {
        if (devices != null) { // devices not loaded when sharing to auto device
            var ids = deviceIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                if (!Strings.isBlank(ids[i])) {
                    var found = false;
                    for (int j = 0; j < devices.size(); j++) {
                        if (ids[i].equals(devices.get(j).getId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        deviceIds = StringReplacer.replaceAll(deviceIds, "," + ids[i] + ",", ",");
                    }
                }
            }
        }
        return deviceIds;
    }

    /**
     * Same pattern as removeUnknownDeviceIds, but drops ids whose device is loaded and offline;
     * ids not found in devices stay. Needs devices to be loaded.
     */
    private String removeOfflineDeviceIds(String deviceIds) {
        var ids = deviceIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            if (!Strings.isBlank(ids[i])) {
                var found = false;
                for (int j = 0; j < devices.size(); j++) {
                    if (ids[i].equals(devices.get(j).getId()) && !devices.get(j).isOnline()) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    deviceIds = StringReplacer.replaceAll(deviceIds, "," + ids[i] + ",", ",");
                }
            }
        }
        return deviceIds;
    }

    /**
     * The check-and-set under lock lets only one poller run; the flag is cleared when it finishes.
     */
    private void refreshDevicesAsync() {
        synchronized (lock) {
            if (refreshing) {
                return;
            }
            refreshing = true;
        }
        var thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The first refresh skips restarting the scan, because updateDeviceList has just
                // started it.
                if (devicesLoaded) {
                    NetworkScanner.getInstance().start();
                }
                var devices = DeviceManager.getInstance().getDeviceList(true);
                var count = 0;
                // Stops as soon as any device is listed.
                while (devices.size() == 0 && count != 20) {
                    count ++;
                    try {
                        Thread.sleep(1500); // 20 * 1500 = 30 sec
                    } catch (Throwable e) {}
                    devices = DeviceManager.getInstance().getDeviceList(true);
                }
                // The UI is rebuilt only if devices exist. After a timeout the empty view stays,
                // and the refresh button can retry.
                if (DeviceManager.getInstance().getDeviceList(true).size() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDeviceList();
                        }
                    });
                }
                refreshing = false;
                devicesLoaded = true;
            }
        });
        thread.start();
    }

    /**
     * Prefers a local File from the Uri. Otherwise, if a MIME type can be found, it opens the Uri
     * as a stream and sends it with its display name. With neither, or on an exception, it reports
     * failure and restores the share button.
     */
    private boolean sendFile(List<String> destDeviceIds) {
        var sent = false;
        try {
            var file = FileTypes.getFileFromUri(activity, sharedUri);
            if (file != null) {
                FileTransferManager.getInstance().sendFileToDevices(file, destDeviceIds, 1, 1);
                sent = true;
            } else {
                var mimeType = FileTypes.getMimeType(activity, sharedUri);
                if (mimeType != null) {
                    var fileName = FileTypes.getFileName(activity, sharedUri);
                    var is = activity.getContentResolver().openInputStream(sharedUri);
                    FileTransferManager.getInstance().sendFileStream(null, is, mimeType, fileName, destDeviceIds, 1, 1);
                    sent = true;
                }
            }
            if (sent) {
                ToastUtils.showLongToast(ResourceUtils.getString("share_listener_sending_file", activity), activity);
            } else {
                ToastUtils.showLongToast(ResourceUtils.getString("share_listener_cant_share", activity), activity);
                hideProgress();
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "sendFile", e);
            Logger.logErrorWithContext(TAG, "sendFile", activity, e);
            ToastUtils.showLongToast(ResourceUtils.getString("share_listener_cant_share", activity), activity);
            hideProgress();
        }
        return sent;
    }

    /**
     * sharedUri is used before sharedUris. With neither set, nothing is sent and false keeps the
     * activity open.
     */
    private boolean sendToDevices(List<String> destDeviceIds) {
        var sent = false;
        if (destDeviceIds.size() == 0) {
            ToastUtils.showLongToast(ResourceUtils.getString("share_listener_no_suitable_device_found", activity), activity);
            hideProgress();
        } else if (sharedUri != null) {
            sent = sendFile(destDeviceIds);
        } else if (sharedUris != null) {
            sent = sendFilesViaBroadcast(destDeviceIds, sharedUris, activity);
        }
        return sent;
    }

    /**
     * Hands the device and file lists to the broadcast receiver as Serializable extras. A list
     * that is not Serializable fails the cast and lands in the catch, which shows the can't-share
     * toast.
     */
    public static boolean sendFilesViaBroadcast(List<String> destDeviceIds, List<String> files, Activity activity) {
        var sent = false;
        try {
            var map = new HashMap<String, Serializable>();
            map.put("devices", (Serializable) destDeviceIds);
            map.put("files", (Serializable) files);
            MyBroadcastReceiver.sendBroadcast("my_broadcast_send_files", map, activity.getApplicationContext());
            sent = true;
        } catch (Throwable e) {
            Logger.logError(TAG, "sendFiles", e);
            Logger.logErrorWithContext(TAG, "sendFiles", activity, e);
            ToastUtils.showLongToast(ResourceUtils.getString("share_listener_cant_share", activity), activity);
        }
        return sent;
    }

    /**
     * Sends the text separately to each target. The toast appears only for a single target, and
     * the result is true if at least one send succeeded.
     */
    private boolean sendMessages(List<String> destDeviceIds) {
        var sent = false;
        for (int i = 0; i < destDeviceIds.size(); i++) {
            var tempSent = MessageManager.getInstance().sendMessage(sharedText, destDeviceIds.get(i));
            if (tempSent && destDeviceIds.size() == 1) {
                ToastUtils.showLongToast(ResourceUtils.getString("share_listener_sending_message", activity), activity);
            }
            if (tempSent) {
                sent = true;
            }
        }
        return sent;
    }

    /**
     * Dispatches taps to onButtonClick by the view's resource entry name, so layout id names must
     * match the names checked there.
     */
    public void setButtonClickListener(View btn) {
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onButtonClick(v, v.getResources().getResourceEntryName(v.getId()));
                    } catch (Throwable e) {
                        Logger.logError(TAG, "setOnButtonClick", e);
                    }
                }
            });
        }
    }

    /**
     * Stores ids as the current selection. It shows the send title and share button unless ids is
     * blank or just ",".
     */
    public synchronized void updateShareTitle(final String ids) {
        var act = activity;
        var title = (TextView) act.findViewById(ResourceUtils.getViewId("title_text", act));
        var shareButton = act.findViewById(ResourceUtils.getViewId("action_share", act));
        if (Strings.isBlank(ids) || ids.equals(",")) {
            title.setText(ResourceUtils.getString("share_listener_title", act));
            shareButton.setVisibility(View.GONE);
        } else {
            title.setText(ResourceUtils.getString("share_listener_send_it", act));
            shareButton.setVisibility(View.VISIBLE);
        }
        selectedDeviceIds = ids;
    }

    /**
     * Handles close, manual share and auto share by resource name. Text goes out as messages and
     * Uris as files. The activity closes only when a send reports success.
     */
    public void onButtonClick(View v, String resName) {
        if (v == null) {
            v = activity.findViewById(ResourceUtils.getViewId(resName, activity));
        }
        if ("action_share_listener_close".equals(resName)) {
            closeActivity();
        } else if ("action_share".equals(resName) || "action_share_auto".equals(resName)) {
            var close = false;
            if (!Strings.isBlank(selectedDeviceIds) && !selectedDeviceIds.equals(",")) {
                try {
                    if (Strings.isBlank(selectedDeviceIds) || selectedDeviceIds.equals(",")) {
                        ToastUtils.showLongToast(ResourceUtils.getString("share_listener_no_suitable_device_found", activity), activity);
                        hideProgress();
                    } else {
                        if (sharedText != null) {
                            showProgress();
                            close = sendMessages(resolveSelectedDevices());
                        } else if (sharedUri != null || sharedUris != null) {
                            showProgress();
                            close = sendToDevices(resolveSelectedDevices());
                        } else {
                            ToastUtils.showLongToast(ResourceUtils.getString("share_listener_cant_share", activity), activity);
                            hideProgress();
                        }
                        if (close) {
                            if ("action_share".equals(resName)) {
                                // Only manual shares are remembered; updateDeviceList reads this
                                // value on the next launch to reorder devices and preselect them.
                                SettingsManager2.getInstance().getSettings().setLastSelectedDeviceId4Share(selectedDeviceIds);
                                SettingsManager2.getInstance().save();
                            } else if ("action_share_auto".equals(resName)) {
                                ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("sending_file", activity) + " " + ResourceUtils.getString("sending_file_to", activity) + " \"" + AppUtils.getDisplayName(autoDevice) + " \"",activity);
                            }
                        }

                    }
                } catch (Throwable e) {
                    Logger.logError(TAG, "buttonClick", e);
                }
            }
            // Checked outside the try, so an exception thrown after a successful send still closes
            // the screen.
            if (close) {
                closeActivity();
            }
        }
    }

    /**
     * Entry point; it must run before any other method, since every UI call goes through the
     * stored activity. Depending on device state it shows setup, requests permissions, or reads
     * the intent and continues.
     */
    public void start(Activity activity) {
        this.activity = activity;
        if (DeviceUtils.needsSetup()) {
            DeviceUtils.showSetup(activity);
        } else if (!DeviceUtils.isLaunchBlocked(activity) && (!DeviceUtils.hasStoragePermission() || !DeviceUtils.hasActivityPermission(activity))) {
            readIntent(activity);
            // When this device cannot share text, the screen ends at once with an explanatory
            // toast.
            if (sharedText != null && DeviceUtils.isTextShareUnsupported()) {
                ToastUtils.showLongToast(ResourceUtils.getString("share_listener_go_cant_share_text", activity), activity);
                closeActivity();
            } else {
                // Posting from a background thread queues the work as a separate message on the
                // main thread, so it runs after start returns.
                var thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A successful auto share finishes without building the device
                                // list, so devices stays null.
                                if (!autoShareToDefaultDevice()) {
                                    initShareView();
                                } else {
                                    closeActivity();
                                }
                            }
                        });
                    }
                });
                thread.start();
            }
        } else {
            DeviceUtils.requestPermissions(activity);
        }
    }
}
