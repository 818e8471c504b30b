/*
 * Keeps the process-wide registry of peer devices: trusted ones saved in one container, banned
 * ones in another, and untrusted peers seen on the network held only in memory, plus a mixed list
 * that feeds a device picker. setContext must run first. It loads both containers, resets runtime
 * fields, builds the picker list and starts a background thread, and until it finishes every
 * method that calls waitForInit blocks. The thread wakes every 30 seconds to ping peers and to
 * mark offline, or drop, those not heard from recently, while addOnline and updateStatus feed in
 * what arrives from the network. The lists are guarded by the object from
 * ScratchBuffers.getInstance().getPrimaryBuffer(), and observers are told of list changes with the
 * argument "trusted" or "temporary".
 */
package net.telrovex.device;

import android.content.Context;
import android.widget.Spinner;

import app.base.AppContext;
import app.command.PingHandler;
import app.ddns.DdnsService;
import app.ddns.DirectConnectionManager;
import app.files.ContainerStorage;
import app.protocol.messages.Authorized;
import app.protocol.messages.PhoneDisabled;
import app.protocol.messages.PhoneEnabled;
import app.protocol.messages.PingMessage;
import app.protocol.messages.PingStealthMessage;
import app.protocol.messages.PokeMessage;
import app.protocol.messages.RemoteControlDisabledMessage;
import app.protocol.messages.RemoteControlEnabledMessage;
import app.protocol.messages.SendMeMessages;
import app.protocol.messages.StatusMessage;
import app.protocol.messages.StatusRequest;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.ScratchBuffers;
import app.util.Strings;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.telrovex.activity.ContactSelectController;
import net.telrovex.activity.DeviceSmsController;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainScreen;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.message.DeviceSpinnerAdapter;
import net.telrovex.message.MessageManager;
import net.telrovex.network.ConnectionManager;
import net.telrovex.network.ConnectionServer;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.status.Status;
import net.telrovex.status.StatusManager;
import net.telrovex.status.StatusUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

/**
 * Observers are passed the string "trusted" after the trusted list is re-sorted and the string
 * "temporary" after the untrusted list is re-sorted, so one observer can tell the two apart. The
 * Runnable side is the ping loop, which init starts once on its own thread.
 */
public final class DeviceManager extends Observable implements Runnable {

    /**
     * Logging tag, set to the fully qualified class name; it is passed to every Logger call in
     * this class.
     */
    private final String TAG = DeviceManager.class.getName();

    /**
     * Created eagerly when the class loads, with no context and empty state; setContext fills it
     * in, so a caller must set the context before using any method that waits for init.
     */
    private static final DeviceManager INSTANCE = new DeviceManager();

    /**
     * Set only by the first setContext call, and never replaced after that. Resource lookups,
     * message construction, notifications and container storage all use it.
     */
    protected Context context;
    /**
     * Persisted under the key "authorized_device_container"; saveAuthorizedContainer writes it
     * back after each change to a trusted device.
     */
    private DeviceContainer authorizedContainer;
    /**
     * Persisted under the key "banned_device_container" and written back by saveBannedContainer.
     */
    private DeviceContainer bannedContainer;

    /**
     * Taken from authorizedContainer.get() in setContext; notifyTrustedChanged sorts it with
     * online devices grouped first.
     */
    private ArrayList<Device> authorizedDevices;
    /**
     * Taken from bannedContainer.get(); isBanned scans it by id.
     */
    private ArrayList<Device> bannedDevices;
    /**
     * Untrusted peers, kept only in memory. Being in this list counts as being online for
     * isOnline; an entry is removed when it times out or when the network is lost.
     */
    private ArrayList<Device> unauthorizedDevices = new ArrayList<Device>();

    /**
     * Outside monitoring mode the layout is: index 0 the prompt entry with id "0", then the device
     * section, then a separator with id "", then one entry per DeviceListFilter with its code as
     * id. In monitoring mode only trusted devices are put here.
     */
    private ArrayList<Device> visibleDevices = new ArrayList<Device>();

    /**
     * Volatile so that the write in setContext is seen by threads spinning in waitForInit.
     */
    private volatile boolean initialized = false;
    /**
     * Copies of id, IP and port taken when a peer times out; sendPingToAll or
     * sendPingToUnauthorized gives each copy one stealth ping on the next cycle and then clears
     * the list.
     */
    private ArrayList<Device> pendingPingDevices = new ArrayList<Device>();

    /**
     * Used as a set of device ids for which a battery alert is showing; the stored value is always
     * "". An id leaves the set once its level is outside both thresholds again, which re-arms the
     * alert.
     */
    private HashMap<String, String> alertedDevices = new HashMap<String, String>();

    /**
     * Wall-clock milliseconds when the ping loop last went to sleep.
     */
    private long lastRunTime;
    /**
     * Planned wake-up time, lastRunTime + 30000; checkOnlineStatus uses it to measure how late the
     * current cycle is.
     */
    private long nextRunTime;

    private DeviceManager() {
    }

    /**
     * Called once from setContext with the lock held and before initialized is set. It resets the
     * runtime fields of every trusted device, builds the picker list in its layout, and starts the
     * ping thread.
     */
    private void init(){
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            try {
                // Sorted before the devices are copied into the picker list, so the device section
                // starts in the comparator's online-first order.
                sortAuthorizedDevices(authorizedDevices);
                // inserto il promt
                addPromptEntry();
                // Values loaded from storage may carry the online state, address, battery,
                // temperature and disk data of an earlier run; they are cleared here, with -1 used
                // for an unknown battery level or temperature.
                for (int i = 0; i < authorizedDevices.size(); i++) {
                    authorizedDevices.get(i).setOnline(false);
                    authorizedDevices.get(i).setIp(null);
                    authorizedDevices.get(i).setBatteryLevel(-1);
                    authorizedDevices.get(i).setTemperature(-1);
                    authorizedDevices.get(i).setBatteryCharging(false);
                    authorizedDevices.get(i).setDisksName(null);
                    authorizedDevices.get(i).setDisksFill(null);
                    authorizedDevices.get(i).setDisksFreeSize(null);
                    authorizedDevices.get(i).setDisksTotalSize(null);

                    // The same Device objects are shared by both lists, so later updates to a
                    // trusted device also show in the picker.
                    visibleDevices.add(authorizedDevices.get(i));
                }
                // Writes the container back after the runtime fields have been reset.
                saveAuthorizedContainer();
                // riga vuota che divide i dispositivi dai filtri
                addEmptyEntry();
                // inserisco i filtri
                this.addDefaultEntries();
                // Re-sorts only the device section between the prompt and the separator, this time
                // without online grouping.
                this.reorderVisibleDevices();
            }catch (Throwable throwable){
                // A failure here is logged, and the ping thread below is still started.
                Logger.error(TAG, "init",throwable);
            }
        }
        try {
             // Started before initialized becomes true; run() calls waitForInit first, so the
             // thread idles until setContext has finished.
             new Thread(this).start();
        }catch (Throwable throwable){
            Logger.error(TAG, "init", throwable);
        }
    }

    /**
     * Copies battery, temperature and disk data from a status report into the device with the
     * given id in the given list. It raises a battery alert when a threshold is crossed, and
     * notifies observers only when something really changed.
     */
    private void updateDeviceStatus(String deviceId, Status status, List<Device> devices){
        boolean notify = false;
        waitForInit();
        // Only the first device with a matching id is updated, because of the break at the end of
        // the match.
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                if (deviceId.equals(device.getId())){
                    if (device.isBatteryCharging() != status.isBatteryCharging()) {
                        device.setBatteryCharging(status.isBatteryCharging());
                        notify = true;
                    }
                    if (device.getBatteryLevel() != status.getBatteryLevel()) {
                        // A reported level of 0 or less is ignored, so the previous level stays
                        // and no alert check runs for that report.
                        if (status.getBatteryLevel() > 0) {
                            device.setBatteryLevel(status.getBatteryLevel());
                            notify = true;
                            if (device.isBatteryLevelAlert()) {
                                // Example: alert-less at 20, level 15, not charging, so the alert
                                // fires. Alert-more at 90, level 95, charging, also fires. A
                                // threshold of 0 disables its side of the check.
                                if ((device.getBatteryLevel() <= device.getBatteryLevelAlertLess() && device.getBatteryLevelAlertLess() > 0 && !device.isBatteryCharging()) ||
                                        (device.getBatteryLevel() >= device.getBatteryLevelAlertMore() && device.getBatteryLevelAlertMore() > 0 && device.isBatteryCharging())) {
                                    // The alert is shown once per crossing: while the id stays in
                                    // alertedDevices, further reports inside the same range do not
                                    // notify again.
                                    if (!alertedDevices.containsKey(device.getId())) {
                                        alertedDevices.put(device.getId(), "");
                                        String deviceName = Strings.firstNonEmpty(device.getEditedName(), device.getName());
                                        // The level is rounded for display, so 14.6 shows as
                                        // "15%".
                                        String alert = ResourceUtils.getString("device_battery_level_alert_title", context) + ": " + java.lang.Math.round(device.getBatteryLevel()) + "%";
                                        AppUtils.showNotification(context, deviceName, alert, alert, true);
                                    }
                                } else {
                                    // Once the level is outside both ranges the id is dropped, so
                                    // the next crossing alerts again.
                                    alertedDevices.remove(device.getId());
                                }
                            }
                        }
                    }
                    if (device.getTemperature() != status.getTemperature()) {
                        device.setTemperature(status.getTemperature());
                        notify = true;
                    }
                    // Set when the disk data must be copied over: no names are stored yet, the
                    // number of disks differs, a name differs at any position, or a fill entry
                    // differs.
                    Boolean info = false;
                    if (device.getDisksName() == null || device.getDisksName().isEmpty() || status.getDisksName().size() != device.getDisksName().size()) {
                        info = true;
                    } else {
                        for (int j = 0; j < status.getDisksName().size(); j++) {
                            if (!status.getDisksName().get(j).equals(device.getDisksName().get(j))) {
                                info = true;
                                break;
                            }
                        }
                        // Fill entries are compared only when every name matched; a name change
                        // already forces the full copy.
                        if (!info) {
                            for (int j = 0; j < status.getDisksFill().size(); j++) {
                                if (status.getDisksFill().get(j) != device.getDisksFill().get(j)) {
                                    info = true;
                                    break;
                                }
                            }
                        }
                    }
                    // All four disk lists are replaced together, so names, fill, free size and
                    // total size stay aligned by position.
                    if(info){
                        StatusUtils.setDisksName(device, status.getDisksName());
                        StatusUtils.setDisksFill(device, status.getDisksFill());
                        StatusUtils.setDisksFreeSize(device, status.getDisksFreeSize());
                        StatusUtils.setDisksTotalSize(device, status.getDisksTotalSize());
                        notify = true;
                    }
                    if (notify){
                        // In monitoring mode the reporting peers live in the untrusted list, so
                        // that list's observers are told; otherwise the trusted list's observers
                        // are told.
                        if(DeviceUtils.isMonitoring()){
                            this.notifyDevicesChanged();
                        }else{
                            this.notifyTrustedChanged();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Called by the ping loop after each round of pings. Without a network it drops every
     * untrusted peer and marks every trusted device offline. Otherwise it times out the peers not
     * heard from within the window and queues them for one last stealth ping.
     */
    private void checkOnlineStatus(){
        Device device;
        Device copy;
        long threshold;
        try{
            if(!AppUtils.isNetworkConnected(this.context)){
                synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                    // Walks backwards because removeUnauthorized removes the entry from this same
                    // list.
                    for (int i = unauthorizedDevices.size() - 1; i >= 0; i--) {
                        this.removeUnauthorized(unauthorizedDevices.get(i));
                    }
                    this.notifyDevicesChanged();
                    for (int i = 0; i < authorizedDevices.size(); i++) {
                        device = authorizedDevices.get(i);
                        // Only online devices are changed; the port is set to 0 together with the
                        // IP.
                        if(device.isOnline()) {
                            device.setOnline(false);
                            device.setIp(null);
                            device.setPort(0);
                        }
                    }
                    this.sortAuthorizedDevices(authorizedDevices);
                    this.notifyTrustedChanged();
                }
            }else{
                synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                    // The lateness of this cycle is subtracted so that pings sent late are not
                    // counted against the peers.
                    long now = new Date().getTime();
                    long delay = 0;
                    if(this.nextRunTime < now){
                        delay = now - this.nextRunTime;
                    }
                    // Example: nextRunTime 1,000,000 and now 1,004,000 give a delay of 4,000 and a
                    // threshold of 950,000, so a device last heard before that moment is timed
                    // out.
                    threshold = (now - delay) - 50000; // 50 secondi ma ne vado a prendere qualcuno in piu
                    boolean chanched = false;
                    for (int i = 0; i < this.authorizedDevices.size(); i++) {
                        device = authorizedDevices.get(i);
                        if(device.isOnline() && device.getLastOnlineTime().getTime() < threshold){
                            // The copy keeps id, IP and port for the follow-up stealth ping,
                            // because the fields of the live entry are cleared just below.
                            copy = new Device();
                            copy.setId(device.getId());
                            copy.setIp(device.getIp());
                            copy.setPort(device.getPort());
                            pendingPingDevices.add(copy);
                            device.setOnline(false);
                            device.setIp(null);
                            device.setPort(0);
                            device.setBatteryLevel(-1);
                            device.setTemperature(-1);
                            device.setBatteryCharging(false);
                            device.setDisksName(null);
                            device.setDisksFill(null);
                            device.setDisksFreeSize(null);
                            device.setDisksTotalSize(null);
                            chanched = true;
                            // A timed-out peer on a site-local address is also handed to
                            // NetworkScanner, which may find it again at that address.
                            if(NetworkUtils.isSiteLocalAddress(copy.getIp())){
                                NetworkScanner.getInstance().scanAddress(copy.getIp());
                            }
                        }
                    }
                    if(chanched){
                        notifyTrustedChanged();
                    }
                    chanched = false;
                    // Walks backwards because removeUnauthorized shrinks the list; unlike trusted
                    // devices, a timed-out untrusted peer is removed outright.
                    for (int i = this.unauthorizedDevices.size() - 1; i >= 0; i--) {
                        device = unauthorizedDevices.get(i);
                        if(device.isOnline() && device.getLastOnlineTime().getTime() < threshold){
                            copy = new Device();
                            copy.setId(device.getId());
                            copy.setIp(device.getIp());
                            copy.setPort(device.getPort());
                            pendingPingDevices.add(copy);
                            // removeUnauthorized takes the same lock again, which Java allows
                            // because monitors are reentrant, and it also takes the peer out of
                            // the picker list.
                            this.removeUnauthorized(device);
                            chanched = true;
                            if(NetworkUtils.isSiteLocalAddress(copy.getIp())){
                                NetworkScanner.getInstance().scanAddress(copy.getIp());
                            }
                        }
                    }
                    if(chanched){
                        this.notifyDevicesChanged();
                    }
                }
            }
        }catch (Throwable throwable){
            // Any failure in the check is logged under the tag "isOnline", and the ping loop goes
            // on.
            Logger.error(TAG, "isOnline", throwable);
        }
    }

    /**
     * Outside monitoring mode it pulls every entry between the prompt and the separator out of the
     * picker list, sorts them without online grouping and puts them back right after the prompt.
     * Example: [prompt, B, A, separator, filters] becomes [prompt, A, B, separator, filters] if
     * the comparator orders A first.
     */
    private void reorderVisibleDevices(){
        if(!DeviceUtils.isMonitoring()){
            List<Device> group = new ArrayList<Device>();
            for (int i = 0; i < visibleDevices.size(); i++){
                if(!"0".equals(visibleDevices.get(i).getId())) {
                    if("".equals(visibleDevices.get(i).getId())){
                        break;
                    }
                    // The index is stepped back after each removal so that the entry that slides
                    // into place is not skipped.
                    group.add(this.visibleDevices.remove(i));
                    i--;
                }
            }
            this.sortDevices(group, false);
            // Inserting at 1 relies on the prompt sitting at index 0, which holds because init and
            // reloadDevices add the prompt before any device.
            this.visibleDevices.addAll(1, group);
        }
    }

    /**
     * Sorts with online devices grouped first; it is used for both the trusted and the untrusted
     * list.
     */
    private void sortAuthorizedDevices(List<Device> list){
        this.sortDevices(list, true);
    }

    /**
     * The order comes from DeviceComparator; the flag only decides whether online devices are
     * grouped first.
     */
    private void sortDevices(List<Device> list, boolean onlineFirst){
        DeviceComparator comparator = new DeviceComparator();
        comparator.groupByOnline = onlineFirst;
        Collections.sort(list, comparator);
    }

    /**
     * Re-sorts the untrusted list and then notifies observers with "temporary".
     */
    private void notifyDevicesChanged(){
        this.sortAuthorizedDevices(this.unauthorizedDevices);
        // Observable.notifyObservers does nothing unless the changed flag is set first. Observers
        // run on the calling thread, which often holds the list lock.
        setChanged();
        notifyObservers("temporary");
    }

    /**
     * Pings every online device in the list, stealth or normal; devices marked offline are
     * skipped, and queued timed-out copies are pinged by the callers instead.
     */
    private void pingDevices(ArrayList<Device> list, boolean stealth){
        for (int i = 0; i < list.size(); i++) {
            try {
                Device dev;
                String ip;
                dev = list.get(i);
                if (dev.isOnline()) {
                    ip = dev.getIp();
                    byte[] packet;
                    if(!stealth) {
                        PingMessage pMessage = new PingMessage(dev.getId(), context);
                        // For an address that is not site-local the message carries the port from
                        // DdnsService.getPort().
                        if (!NetworkUtils.isSiteLocalAddress(ip)) {
                            pMessage.setPort(DdnsService.getPort());
                        }
                        packet = pMessage.toBytes();
                    }else{
                        PingStealthMessage pMessage = new PingStealthMessage(dev.getId(), context);
                        if (!NetworkUtils.isSiteLocalAddress(ip)) {
                            pMessage.setPort(DdnsService.getPort());
                        }
                        packet = pMessage.toBytes();
                    }
                    AppUtils.sendPacket(packet, dev.getId(), ip, dev.getPort());
                }
            }catch (Throwable throwable){
                Logger.error(TAG, "pingIt", throwable);
            }
        }
    }

    /**
     * Polls every 10 ms until setContext has finished; interrupts are swallowed, so a call made
     * before the context is set blocks until then.
     */
    private void waitForInit(){
        while(!this.initialized){
            try{
                Thread.sleep(10);
            }catch (Throwable throwable){}
        }
    }

    /**
     * Removes only the first picker entry with the id, and first asks the message spinner to
     * refresh if that id is selected there.
     */
    private void removeFromVisible(String id){
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int j = 0; j < visibleDevices.size(); j++) {
                if(visibleDevices.get(j).getId().equals(id)){
                    this.refreshMessageSpinner(id);
                    visibleDevices.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread and refreshes the message spinner's adapter. A
     * null id refreshes it in every case, while a given id refreshes it only when that device is
     * the one selected. It quietly does nothing when the activity, handler, messages view, spinner
     * or adapter is missing.
     */
    private void refreshMessageSpinner(final String id){
        final MainActivity activity = AppUtils.getMainActivity();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainScreen mv = (MainScreen) AppContext.getInstance().getHandler();
                    if(mv != null && mv.getMessagesContent() != null){
                        Spinner spinner = mv.getMessagesContent().getDeviceSpinner(activity);
                        if(spinner != null) {
                            DeviceSpinnerAdapter dAdapter = (DeviceSpinnerAdapter) spinner.getAdapter();
                            if(dAdapter != null) {
                                if (id == null || id.equals(dAdapter.getSelectedDeviceId())) {
                                    dAdapter.refresh();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores authorizedContainer under its fixed key with a null extra argument.
     */
    private void saveAuthorizedContainer(){
        ContainerStorage.save(this.authorizedContainer, "authorized_device_container", null, context);
    }

    /**
     * Stores bannedContainer under its fixed key with a null extra argument.
     */
    private void saveBannedContainer(){
        ContainerStorage.save(this.bannedContainer, "banned_device_container", null, context);
    }

    /**
     * Sends the Authorized packet to the peer, using the address and port of the stored record
     * found by id rather than those of the passed object. Crypto and I/O errors propagate to the
     * caller.
     */
    private void sendAuthorizationMessage(Device device) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            Authorized authorized = new Authorized(device.getId(), context);
            byte[] packet = authorized.buildPacket();
            // findDevice looks in the trusted list first, where authorize has just added the
            // device.
            Device authorizedDevice = findDevice(device.getId());
            AppUtils.sendPacket(packet, authorizedDevice.getId(), authorizedDevice.getIp(), authorizedDevice.getPort());
        }
    }

    /**
     * On a new thread, tells the peer whether phone calls and SMS are being shared with it.
     * Nothing is sent without a known IP, and nothing is sent from a non-phone device unless force
     * is set.
     */
    private void sendPhoneStatusMessage(final Device device, final boolean force){
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (device.getIp() != null && (DeviceUtils.isPhone() || force)) {
                                // The flag is read when the thread runs, so a flag cleared just
                                // before the call, as in onAuthorizedDeviceOnline, sends
                                // PhoneDisabled.
                                AppUtils.sendPacket(device.isSendPhoneAndSMS() ? new PhoneEnabled(device.getId(), context).buildPacket() : new PhoneDisabled(device.getId(), context).buildPacket(), device.getId(), device.getIp(), device.getPort());
                            }
                        } catch (Throwable throwable) {
                            Logger.error(TAG, "sendPhoneStatusMessage", throwable);
                        }
                    }
                }
        ).start();
    }

    /**
     * One cycle outside monitoring mode: it pings trusted and untrusted peers, stealth or normal
     * according to the two visibility settings, then gives each queued timed-out copy one stealth
     * ping.
     */
    private void sendPingToAll(){
        try {
            if (AppUtils.isNetworkConnected(this.context)) {
                // Visible to trusted devices means a normal ping to them; otherwise they get only
                // stealth pings.
                if (SettingsManager2.getInstance().getSettings().isVisibleFromAuthorized()) {
                    this.pingDevices(authorizedDevices, false);
                } else {
                    this.pingDevices(authorizedDevices, true);
                }
                if (SettingsManager2.getInstance().getSettings().isVisibleFromUnauthorized()) {
                    this.pingDevices(unauthorizedDevices, false);
                } else {
                    this.pingDevices(unauthorizedDevices, true);
                }

                Device device;
                // The queue was filled by checkOnlineStatus in the previous cycle, so a peer timed
                // out in cycle N gets its last ping in cycle N+1.
                for (int i = 0; i < this.pendingPingDevices.size(); i++) {
                    device = this.pendingPingDevices.get(i);
                    PingStealthMessage pMessage = new PingStealthMessage(device.getId(), context);
                    if (!NetworkUtils.isSiteLocalAddress(device.getIp())) {
                        pMessage.setPort(DdnsService.getPort());
                    }
                    AppUtils.sendPacket(pMessage.toBytes(), device.getId(), device.getIp(), device.getPort());
                }
                // Cleared after the sends, so each copy is pinged once. If a send throws, the
                // catch below is reached before the clear and the queue is kept.
                this.pendingPingDevices.clear();
            }
        }catch (Throwable throwable){

            Logger.error(TAG, "sendPing", throwable);
        }
    }

    /**
     * One cycle in monitoring mode: only untrusted peers are pinged, always with normal pings,
     * plus the queued timed-out copies.
     */
    private void sendPingToUnauthorized(){
        try {
            if (AppUtils.isNetworkConnected(this.context)) {
                this.pingDevices(this.unauthorizedDevices, false);
                Device device;
                for (int i = 0; i < this.pendingPingDevices.size(); i++) {
                    device = this.pendingPingDevices.get(i);
                    PingStealthMessage pMessage = new PingStealthMessage(device.getId(), context);
                    if (!NetworkUtils.isSiteLocalAddress(device.getIp())) {
                        pMessage.setPort(DdnsService.getPort());
                    }
                    AppUtils.sendPacket(pMessage.toBytes(), device.getId(), device.getIp(), device.getPort());
                }
                this.pendingPingDevices.clear();
            }
        }catch (Throwable throwable){

            Logger.error(TAG, "sendPing", throwable);
        }
    }

    /**
     * On a new thread, sends the enabled or disabled remote-control message that matches the
     * device's flag; a device without an IP gets nothing.
     */
    private void sendRemoteControlStatus(final Device device){
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (device.getIp() != null) {
                                AppUtils.sendPacket(device.isRemoteControl() ? new RemoteControlEnabledMessage(device.getId(), context).toBytes() : new RemoteControlDisabledMessage(device.getId(), context).toBytes(), device.getId(), device.getIp(), device.getPort());
                            }
                        } catch (Throwable throwable) {
                            Logger.error(TAG, "sendRemoteControlStatusMessage", throwable);
                        }
                    }
                }
        ).start();
    }

    /**
     * Appends one picker entry per DeviceListFilter value, named from the filter's label resource.
     * Its id is the filter code as text, which getIdsForType turns back into device ids.
     */
    private void addDefaultEntries(){

        if(!DeviceUtils.isMonitoring()) {
            for (Constants.DeviceListFilter filter : Constants.DeviceListFilter.values()) {
                Device device = new Device();
                device.setName(ResourceUtils.getString(filter.getLabel(), context));
                device.setId("" + filter.getCode());
                this.visibleDevices.add(device);
            }
        }
    }

    /**
     * Inserts into the picker and then re-sorts the device section, so the index only has to fall
     * inside that section. In monitoring mode nothing is inserted.
     */
    private void insertVisibleDevice(int index, Device device){
        if(!DeviceUtils.isMonitoring()) {
            visibleDevices.add(index, device);
            reorderVisibleDevices();
        }
    }

    /**
     * The separator with id "" marks the end of the device section; reorderVisibleDevices,
     * updateVisibleDevices and getDeviceList all search for it.
     */
    private void addEmptyEntry(){
        if(!DeviceUtils.isMonitoring()) {
            Device device = new Device();
            device.setName("empty");
            device.setId("");
            this.visibleDevices.add(device);
        }
    }

    /**
     * The prompt with id "0" always goes to index 0, where reorderVisibleDevices expects it.
     */
    private void addPromptEntry(){
        if(!DeviceUtils.isMonitoring()) {
            Device device = new Device();
            device.setName(ResourceUtils.getString("message_device_list_prompt", context));
            device.setId("0");
            this.visibleDevices.add(0, device);
        }
    }

    /**
     * Adds an untrusted peer unless an entry with the same id exists, in which case the call is a
     * no-op. The peer is marked online now, gets its banned flag from the banned list, and is
     * offered to the picker.
     */
    private synchronized void addUnauthorizedDevice(int index, Device device){
        boolean found = false;
        for (int i = 0; i < this.unauthorizedDevices.size(); i++) {
            if(this.unauthorizedDevices.get(i).getId().equals(device.getId())){
                found = true;
                break;
            }
        }
        if(!found) {
            device.setOnline(true);
            device.setLastOnlineTime(new Date());
            device.setBanned(this.isBanned(device.getId()));
            this.unauthorizedDevices.add(index, device);
            this.notifyDevicesChanged();
            // offerDevice adds the peer to the picker only when it is not banned and messages to
            // all is enabled, and never in monitoring mode.
            offerDevice(device);
            // In monitoring mode stale status values on the object are cleared and a fresh status
            // is asked for at once.
            if(DeviceUtils.isMonitoring()) {
                device.setBatteryLevel(-1);
                device.setTemperature(-1);
                device.setBatteryCharging(false);
                device.setDisksName(null);
                device.setDisksFill(null);
                device.setDisksFreeSize(null);
                device.setDisksTotalSize(null);
                this.sendStatusRequest(device);
            }
        }
    }

    /**
     * Takes the list lock before the method's own lock on this instance, so both are held in that
     * order while the peer is added at the head of the list.
     */
    private void addOnlineDevice(final Device device) {
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            this.addUnauthorizedDevice(0, device);
        }
    }

    /**
     * Returns the single instance; call setContext on it before anything that waits for init.
     */
    public static DeviceManager getInstance(){
        return INSTANCE;
    }

    /**
     * Exceptions from loading or from the cast propagate to setContext, which logs them and starts
     * from an empty container.
     */
    private DeviceContainer loadAuthorizedContainer(){
        return (DeviceContainer) ContainerStorage.load("authorized_device_container", null, context);
    }

    private DeviceContainer loadBannedContainer(){
        return (DeviceContainer) ContainerStorage.load("banned_device_container", null, context);
    }

    /**
     * Returns the live list, not a copy; callers that iterate over it should hold the list lock.
     */
    public ArrayList<Device> getUnauthorizedDevices(){
        waitForInit();
        return this.unauthorizedDevices;
    }

    /**
     * Changes a trusted device only, and an unknown id is a no-op. After saving, the new state is
     * sent to the peer on a background thread.
     */
    public void setRemoteControl(String deviceId, boolean remoteControl) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setRemoteControl(remoteControl);
                    saveAuthorizedContainer();
                    sendRemoteControlStatus(device);
                    break;
                }
            }
        }
    }

    /**
     * Returns the live untrusted entry with the id, or null when none matches.
     */
    public Device findUnauthorizedDevice(String deviceId){
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < unauthorizedDevices.size(); i++) {
                if(unauthorizedDevices.get(i).getId().equals(deviceId)){
                    return unauthorizedDevices.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Changes a trusted device only; an untrusted or unknown id is a no-op. The container is saved
     * right after the change.
     */
    public void setSendClipboard(String deviceId, boolean sendClipboard) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setSendClipboard(sendClipboard);
                    saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    public void setSendNotifications(String deviceId, boolean sendNotifications) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setSendNotifications(sendNotifications);
                    saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * True only if the id is in the trusted list; untrusted and banned peers give false.
     */
    public boolean isAuthorized(String deviceId) {
        boolean authorized = false;
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                if (deviceId.equals(authorizedDevices.get(i).getId())) {
                    authorized = true;
                    break;
                }
            }
        }
        return authorized;
    }

    /**
     * After saving, the new sharing state is sent only if this device is a phone, because force is
     * false here.
     */
    public void setSendPhoneAndSMS(String deviceId, boolean sendPhoneAndSMS) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()) {
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setSendPhoneAndSMS(sendPhoneAndSMS);
                    saveAuthorizedContainer();
                    sendPhoneStatusMessage(device, false);
                    break;
                }
            }
        }
    }

    /**
     * Gives false for an id that is not trusted.
     */
    public boolean isReceiveClipboard(String deviceId) {
        boolean receiveClipboard = false;
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    receiveClipboard = device.isReceiveClipboard();
                    break;
                }
            }
        }
        return receiveClipboard;
    }

    /**
     * A trusted device whose clipboard receiving is switched off: its clipboard is refused
     * without asking. Other devices are left to the prompt and the settings.
     */
    public boolean isClipboardRejected(String deviceId) {
        return isAuthorized(deviceId) && !isReceiveClipboard(deviceId);
    }

    /**
     * Enabling sends the current status at once; sendStatus itself still requires this device to
     * be a phone and the peer to be online.
     */
    public void setSendStatus(String deviceId, boolean sendBatteryStatus) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setSendStatus(sendBatteryStatus);
                    this.saveAuthorizedContainer();
                    if (sendBatteryStatus) {
                        this.sendStatus(this.findAuthorizedDevice(deviceId));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Gives false for an id that is not trusted.
     */
    public boolean isAutoFileIn(String deviceId) {
        boolean autoFile = false;
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    autoFile = device.isAutoFileIn();
                    break;
                }
            }
        }
        return autoFile;
    }

    public void setShowActions(String deviceId, boolean showActions) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setShowActions(showActions);
                    saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Linear scan of the banned list by id; one match is enough.
     */
    public boolean isBanned(String deviceId) {
        boolean banned = false;
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < bannedDevices.size(); i++) {
                if (bannedDevices.get(i).getId().equals(deviceId)) {
                    banned = true;
                    break;
                }
            }
        }
        return  banned;
    }

    /**
     * In monitoring mode the peers that report status live in the untrusted list; otherwise only
     * trusted devices take status.
     */
    public void updateStatus(String deviceId, Status status) {
        updateDeviceStatus(deviceId, status, DeviceUtils.isMonitoring() ? unauthorizedDevices : authorizedDevices);
    }

    /**
     * True when the device is unknown or the lookup throws. Otherwise it is true only when the
     * stored IP is site-local, so a peer known only by a public address gives false.
     */
    public boolean isReachable(String id){
        boolean toReturn = true;
        try{
            Device device = this.findAnyDevice(id);
            if(device != null){
                toReturn = NetworkUtils.isSiteLocalAddress(device.getIp());
            }
        }catch (Throwable throwable){}
        return toReturn;
    }

    /**
     * A trusted device counts as online by its flag, and an untrusted one simply by being in the
     * untrusted list, since timed-out peers are removed from it.
     */
    public boolean isOnline(String id){
        boolean toReturn = false;
        waitForInit();
        if(this.isAuthorized(id)){
            Device device;
            device = this.findAuthorizedDevice(id);
            if(device != null && device.isOnline()){
                toReturn = true;
            }
        }else{
            if(this.findUnauthorizedDevice(id) != null){
                toReturn = true;
            }
        }
        return toReturn;
    }

    /**
     * When unauthorized is true, adds to the picker every untrusted peer not yet in it; when
     * false, removes them all and refreshes the spinner for each of them.
     */
    public void updateVisibleDevices(boolean unauthorized){
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            if(unauthorized){
                int index = 0;
                boolean added = true;
                for (int i = 0; i < this.visibleDevices.size(); i++) {
                    if(this.visibleDevices.get(i).getId().equals("")){
                        index = i;
                        added = false;
                        break;
                    }
                }
                // With no separator in the list the insert point falls back to 1, right after the
                // prompt.
                if(added){
                    index = 1;
                }
                for (int i = 0; i < this.unauthorizedDevices.size(); i++) {
                    if(!this.visibleDevices.contains(unauthorizedDevices.get(i))) {
                        // Each insert re-sorts the device section, so the final order does not
                        // depend on the insert point.
                        this.insertVisibleDevice(index, unauthorizedDevices.get(i));
                    }
                }
            }else{
                this.visibleDevices.removeAll(unauthorizedDevices);
                for (int i = 0; i < this.unauthorizedDevices.size(); i++) {
                    this.refreshMessageSpinner(this.unauthorizedDevices.get(i).getId());
                }
            }
        }
    }

    /**
     * Drops all runtime network state: trusted devices go offline, untrusted peers and queued
     * pings are cleared, the picker list is rebuilt and ConnectionManager is reset. Observers of
     * both lists and the spinner are then refreshed.
     */
    public void reloadDevices(){
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()) {
            if (this.authorizedDevices != null) {
                for (int i = 0; i < authorizedDevices.size(); i++) {
                    authorizedDevices.get(i).setOnline(false);
                    authorizedDevices.get(i).setIp(null);
                    authorizedDevices.get(i).setPort(0);
                }
                this.unauthorizedDevices.clear();
                this.pendingPingDevices.clear();
                this.visibleDevices.clear();
                addPromptEntry();
                // Trusted devices are added in the current list order; the device section is not
                // re-sorted here.
                for (int i = 0; i < this.authorizedDevices.size(); i++) {
                    visibleDevices.add(authorizedDevices.get(i));
                }
                addEmptyEntry();
                addDefaultEntries();
                ConnectionManager.getInstance().reset();
                this.saveAuthorizedContainer();
                this.notifyTrustedChanged();
                this.notifyDevicesChanged();
                // A null id makes the spinner refresh whatever device it has selected.
                this.refreshMessageSpinner(null);
            }
        }
    }

    /**
     * Re-sorts the trusted list with online devices first and then notifies observers with
     * "trusted".
     */
    public void notifyTrustedChanged() {
        this.sortAuthorizedDevices(authorizedDevices);
        setChanged();
        notifyObservers("trusted");
    }

    /**
     * Reloads the display names of the prompt and of the filter entries from resources; real
     * device entries keep their names unless their id equals a filter code.
     */
    public void refreshDeviceNames() {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            Device device;
            for (int i = 0; i < this.visibleDevices.size(); i++) {
                device = this.visibleDevices.get(i);
                if(!device.getId().equals("0")) {
                    for (Constants.DeviceListFilter filter : Constants.DeviceListFilter.values()) {
                        if (device.getId().equals("" + filter.getCode())) {
                            device.setName(ResourceUtils.getString(filter.getLabel(), context));
                            break;
                        }
                    }
                }else{
                    device.setName(ResourceUtils.getString("message_device_list_prompt", context));
                }
            }
        }
    }

    /**
     * Moves a trusted device back to untrusted: it is removed from the picker and the trusted
     * list, the container is saved and, if still online, the device is re-added as an untrusted
     * peer.
     */
    public void removeAuthorized(final Device device) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device aDev = authorizedDevices.get(i);
                if(device.getId().equals(aDev.getId())){
                    this.removeFromVisible(aDev.getId());
                    authorizedDevices.remove(i);
                    // The flags are reset on the passed object, which is the one re-added below
                    // when it is online.
                    device.setSendNotifications(false);
                    device.setReceiveNotifications(false);
                    device.setAutoFileIn(false);
                    device.setReceivePhoneAndSMS(false);
                    device.setSendPhoneAndSMS(false);
                    device.setSendClipboard(false);
                    device.setReceiveClipboard(false);
                    device.setSendStatus(false);
                    device.setRemoteControl(false);
                    device.setAutoOpenLink(false);
                    device.setRejectAlarm(false);
                    device.setDefaultDevice(false);
                    device.setBatteryLevel(-1);
                    device.setTemperature(-1);
                    device.setBatteryCharging(false);
                    device.setDisksName(null);
                    device.setDisksFill(null);
                    device.setDisksFreeSize(null);
                    device.setDisksTotalSize(null);
                    this.saveAuthorizedContainer();
                    if(device.isOnline()){
                        // Re-added through addUnauthorizedDevice, which marks it online now and
                        // offers it to the picker again.
                        this.addOnlineDevice(device);
                    }
                    this.notifyTrustedChanged();
                    break;
                }
            }
        }
    }

    /**
     * Clears the banned flag, offers the device to the picker, drops it from the banned list and
     * saves, then asks every reachable peer to resend pending messages. An unknown id is a no-op.
     */
    public void unban(final String deviceId) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < this.bannedDevices.size(); i++) {
                Device device = this.bannedDevices.get(i);
                if (device.getId().equals(deviceId)) {
                    device.setBanned(false);
                    this.offerDevice(device);
                    this.bannedDevices.remove(i);
                    this.saveBannedContainer();
                    this.sendMeMessages();
                    break;
                }
            }
        }
    }

    /**
     * Removes every untrusted entry with a matching id from both the untrusted list and the
     * picker, notifying observers after each removal.
     */
    public void removeUnauthorized(final Device device) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < unauthorizedDevices.size(); i++) {
                Device udev = unauthorizedDevices.get(i);
                if (device.getId().equals(udev.getId())) {
                    this.removeFromVisible(udev.getId());
                    unauthorizedDevices.remove(i);
                    this.notifyDevicesChanged();
                }
            }
        }
    }

    /**
     * Replaces the contents of the trusted and banned lists with the backup's and forgets all
     * untrusted peers. The list objects themselves are kept, so references already handed out see
     * the new contents.
     */
    public void restoreFromBackup(BackupContainer backupContainer) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            this.authorizedDevices.clear();
            this.authorizedDevices.addAll(backupContainer.getAuthorizedDevicesContainer().get());
            this.bannedDevices.clear();
            this.bannedDevices.addAll(backupContainer.getBannedDevicesContainer().get());
            this.unauthorizedDevices.clear();
            this.saveAuthorizedContainer();
            this.saveBannedContainer();
            this.notifyTrustedChanged();
            this.notifyDevicesChanged();
        }
    }

    /**
     * On a background thread that holds the list lock during all sends, sends SendMeMessages to
     * every trusted device with a known IP and to every non-banned untrusted one. Errors for one
     * device are logged and the loop goes on.
     */
    public void sendMeMessages() {
        waitForInit();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                    String deviceID;
                    String deviceIp;
                    int port;
                    for (int i = 0; i < authorizedDevices.size(); i++) {
                        deviceID = authorizedDevices.get(i).getId();
                        deviceIp = authorizedDevices.get(i).getIp();
                        port = authorizedDevices.get(i).getPort();
                        if(deviceIp != null){
                            try {
                                SendMeMessages sendMeMessages = new SendMeMessages(authorizedDevices.get(i).getId(), context);
                                AppUtils.sendPacket(sendMeMessages.buildPacket(), deviceID, deviceIp, port);
                            }catch (Throwable t){
                                Logger.error(TAG, "sendMeMessages", t);
                            }
                        }
                    }
                    for (int i = 0; i < unauthorizedDevices.size(); i++) {
                        if(!unauthorizedDevices.get(i).isBanned()) {
                            deviceID = unauthorizedDevices.get(i).getId();
                            deviceIp = unauthorizedDevices.get(i).getIp();
                            port = unauthorizedDevices.get(i).getPort();
                            if (deviceIp != null) {
                                try {
                                    SendMeMessages sendMeMessages = new SendMeMessages(unauthorizedDevices.get(i).getId(), context);
                                    AppUtils.sendPacket(sendMeMessages.buildPacket(), deviceID, deviceIp, port);
                                } catch (Throwable t) {
                                    Logger.error(TAG, "sendMeMessages", t);
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Brings a newly online trusted peer up to date, in order: phone-sharing state, remote-control
     * state, this device's status, a status request when the contact started here, and SMS and
     * contact requests when the peer may and wants to receive them.
     */
    public void onAuthorizedDeviceOnline(final Device device, boolean iniziatedFromMe) {
        waitForInit();
        try {
            // A device that is not a phone cannot share calls or SMS, so a stale flag is cleared
            // and the disabled state is forced out to the peer.
            if (device.isSendPhoneAndSMS() && !DeviceUtils.isPhone()) {
                device.setSendPhoneAndSMS(false);
                sendPhoneStatusMessage(device, true);
            }else{
                sendPhoneStatusMessage(device, false);
            }
            if (device.isRemoteControl()) {
                sendRemoteControlStatus(device);
            }
            sendStatus(device);
            if(iniziatedFromMe) {
                sendStatusRequest(device);
            }
            if (device.isEnabledToReceivePhoneAndSMS() && device.isReceivePhoneAndSMS()) {
                // Requested only when the device is both enabled to receive and set to receive
                // phone and SMS data.
                DeviceSmsController.requestAllSms(device, context);
                ContactSelectController.requestContacts(device, context);
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, "sendOnAuthorizedDeviceOnline", throwable);
        }
    }

    /**
     * Looks up each id among trusted devices and then among untrusted ones, and pokes each device
     * found; unknown ids are skipped. An exception ends the loop for the remaining ids.
     */
    public void sendPokeToDevices(List<String> deviceIDs){
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            try{
                for (int i = 0; i < deviceIDs.size(); i++) {
                    Device d = this.findAuthorizedDevice(deviceIDs.get(i));
                    if(d == null) {
                        d = this.findUnauthorizedDevice(deviceIDs.get(i));
                    }
                    if(d != null) {
                        this.sendPoke(d);
                    }
                }
            }catch (Throwable throwable){
                Logger.error(TAG, "sendPoke", throwable);
            }
        }
    }

    /**
     * Trusts a device. If it is new, its feature flags are reset, it joins the trusted list,
     * leaves the untrusted list and is put back into the picker, and the container is saved. It is
     * then updated as a freshly online trusted peer and sent the Authorized message.
     */
    public void authorize(Device device) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        boolean alreadyAuthorized = false;
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()) {
            for (int i = 0; i < authorizedDevices.size(); i++) {
                try {
                    if (device.getId().equals(authorizedDevices.get(i).getId())) {
                        alreadyAuthorized = true;
                        break;
                    }
                }catch (Throwable throwable){
                    // in caso di errore il dispositivo viene trattato come non autorizzato
                    break;
                }
            }
            if (!alreadyAuthorized) {
                device.setBanned(false);
                device.setSendNotifications(false);
                device.setReceiveNotifications(false);
                device.setAutoFileIn(false);
                device.setSendPhoneAndSMS(false);
                device.setReceivePhoneAndSMS(false);
                // A newly trusted device starts with actions shown and every sharing feature off;
                // battery and temperature are marked unknown.
                device.setShowActions(true);
                device.setBatteryLevel(-1);
                device.setTemperature(-1);
                authorizedDevices.add(device);
                // Removing it from the untrusted list also removes its picker entry, so the insert
                // below does not leave a duplicate.
                this.removeUnauthorized(device);
                this.insertVisibleDevice(1, device);
                this.saveAuthorizedContainer();
            }
            this.notifyTrustedChanged();
        }
        // Runs outside the lock; the status request is sent because the trust started on this
        // side.
        onAuthorizedDeviceOnline(device, true);
        // Exceptions from building or sending this packet reach the caller after the local state
        // has already changed.
        sendAuthorizationMessage(device);
    }

    /**
     * Sends a poke only when the device has an IP; failures are logged and not thrown.
     */
    public void sendPoke(Device device) {
        waitForInit();
        try {
            String ip = device.getIp();
            if (ip != null) {
                PokeMessage pMessage = new PokeMessage(device.getId(), context);
                byte[] packet = pMessage.toBytes();
                AppUtils.sendPacket(packet, device.getId(), ip, device.getPort());
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, "sendPoke", throwable);
        }
    }

    /**
     * Marks the device banned, appends it to the banned list without checking for an existing
     * entry, removes it from the picker and saves the banned container.
     */
    public void ban(final Device device) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            device.setBanned(true);
            this.bannedDevices.add(device);
            this.removeFromVisible(device.getId());
            this.saveBannedContainer();
        }
    }

    /**
     * Only a phone sends status. One status snapshot is taken and sent, each on its own thread, to
     * every online trusted device that has status sending enabled.
     */
    public void sendStatusToAll() {
        try {
            waitForInit();
            synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                if (DeviceUtils.isPhone()) {
                    // Taken once before the loop, so every device is sent the same status.
                    final Status status = StatusManager.getInstance().getStatus();
                    for (int i = 0; i < authorizedDevices.size(); i++) {
                        final Device device = authorizedDevices.get(i);
                        if(device.isOnline() && device.isSendStatus()){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AppUtils.sendPacket(new StatusMessage(device.getId(), status, context).buildPacket(), device.getId(), device.getIp(), device.getPort());
                                    } catch (Throwable throwable) {
                                        Logger.error(TAG, "sendStatus", throwable);
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, "sendStatus", throwable);
        }
    }

    /**
     * Same rule as sendStatusToAll for one device: phone only, device online, status sending
     * enabled.
     */
    public void sendStatus(final Device device) {
        try {
            if (DeviceUtils.isPhone() && device.isOnline() && device.isSendStatus()) {
                final Status status = StatusManager.getInstance().getStatus();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppUtils.sendPacket(new StatusMessage(device.getId(), status, context).buildPacket(), device.getId(), device.getIp(), device.getPort());
                        } catch (Throwable throwable) {
                            Logger.error(TAG, "sendStatus", throwable);
                        }
                    }
                }).start();
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, "sendStatus", throwable);
        }
    }

    /**
     * Offers without forcing, so the device is added to the picker only when messages to all is
     * enabled.
     */
    public void offerDevice(final Device device) {
        offerDevice(device, false);
    }

    /**
     * In monitoring mode every online untrusted peer is sent the current status, each on its own
     * thread; outside that mode it does nothing.
     */
    public void sendStatusToMonitoring() {
        try {
            waitForInit();
            synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                if (DeviceUtils.isMonitoring()) {
                    final Status status = StatusManager.getInstance().getStatus();
                    for (int i = 0; i < unauthorizedDevices.size(); i++) {
                        final Device device = unauthorizedDevices.get(i);
                        if(device.isOnline()){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AppUtils.sendPacket(new StatusMessage(device.getId(), status, context).buildPacket(), device.getId(), device.getIp(), device.getPort());
                                    } catch (Throwable throwable) {
                                        Logger.error(TAG, "sendStatus4Monitoring", throwable);
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, "sendStatus", throwable);
        }
    }

    /**
     * Outside monitoring mode, puts a non-banned device into the picker's device section when
     * forced by add or when messages to all is enabled.
     */
    public void offerDevice(final Device device, final boolean add) {
        if(!DeviceUtils.isMonitoring()) {
            synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                if (!device.isBanned() && (add || SettingsManager2.getInstance().getSettings().isMessagesToAll())) {
                    this.insertVisibleDevice(1, device);
                }
            }
        }
    }

    /**
     * In monitoring mode only, sends the current status to one peer on a new thread.
     */
    public void sendStatusToMonitoringDevice(final Device device) {
        try {
            if (DeviceUtils.isMonitoring()) {
                final Status status = StatusManager.getInstance().getStatus();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppUtils.sendPacket(new StatusMessage(device.getId(), status, context).buildPacket(), device.getId(), device.getIp(), device.getPort());
                        } catch (Throwable throwable) {
                            Logger.error(TAG, "sendStatus4Monitoring", throwable);
                        }
                    }
                }).start();
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, "sendStatus4Monitoring", throwable);
        }
    }

    /**
     * Sends a status request on a new thread without checking the IP; a failed send is only
     * logged.
     */
    public void sendStatusRequest(final Device device) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppUtils.sendPacket(new StatusRequest(device.getId(), context).buildPacket(), device.getId(), device.getIp(), device.getPort());
                    } catch (Throwable throwable) {
                        Logger.error(TAG, "sendStatusRequest", throwable);
                    }
                }
            }).start();
        } catch (Throwable throwable) {
            Logger.error(TAG, "sendStatusRequest", throwable);
        }
    }

    /**
     * Handles a sighting of a peer. A trusted match gets its address, port, timestamp and details
     * updated; an untrusted match gets the same with less follow-up; an unknown peer is added as
     * untrusted. Pending messages are then resent unless in limited or monitoring mode. Sightings
     * of this device itself are ignored.
     */
    public void addOnline(Device target) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            try {
                // The target's id, IP and name must be non-null; a null makes the catch below log
                // the error and skips the steps that follow.
                if(!target.getId().equals(DeviceManager2.getInstance().getMyDevice().getId())) {
                    boolean found = false;
                    boolean add = true;
                    boolean refresh = false;
                    boolean wasOnline = false;
                    boolean inUnauthorized = false;
                    String id = null;
                    Device tDevice;
                    for (int i = 0; i < this.authorizedDevices.size(); i++) {
                        tDevice = authorizedDevices.get(i);
                        if (target.getId().equals(tDevice.getId())) {
                            refresh = false;
                            found = true;
                            add = false;
                            // The IP change is checked before the new IP is stored.
                            if (!target.getIp().equals(tDevice.getIp())) {
                                refresh = true;
                            }
                            wasOnline = tDevice.isOnline();
                            id = tDevice.getId();
                            if (refresh) {
                                // Moving from a public address to a site-local one resets the
                                // connection for the peer, unless there was no previous IP.
                                if (!NetworkUtils.isSiteLocalAddress(tDevice.getIp())) {
                                    if (NetworkUtils.isSiteLocalAddress(target.getIp())) {
                                        if (tDevice.getIp() != null) {
                                            ConnectionManager.getInstance().resetConnection(target.getId());
                                        }
                                    }
                                }
                            }
                            tDevice.setIp(target.getIp());
                            if (!NetworkUtils.isSiteLocalAddress(target.getIp())) {
                                // For a public address this replaces the earlier value, so from
                                // here on refresh reflects only a port difference, not the IP
                                // change.
                                refresh = target.getPort() != tDevice.getPort();
                                if (target.getPort() > 0) {
                                    // With a port mapping active, a peer reported with a port of
                                    // its own has its connection reset.
                                    if (DirectConnectionManager.getInstance().isMapped()) {
                                        ConnectionManager.getInstance().resetConnection(target.getId());
                                    }
                                }
                            }
                            // A port of 0 or less means none was reported, and this device's own
                            // ConnectionServer port is used instead.
                            tDevice.setPort(target.getPort() > 0 ? target.getPort() : ConnectionServer.getInstance().getPort());
                            tDevice.setLastOnlineTime(new Date());
                            // A device coming back online always counts as refreshed.
                            if (tDevice.isOnline() == false) {
                                tDevice.setOnline(true);
                                refresh = true;
                            }
                            if (!target.getName().equals(tDevice.getName())) {
                                tDevice.setName(target.getName());
                                refresh = true;
                            }
                            // Null-safe comparison: it triggers when exactly one side is null, or
                            // when both are set and not equal; two nulls count as equal.
                            if ((tDevice.getDeviceType() == null && target.getDeviceType() != null) || (tDevice.getDeviceType() != null && target.getDeviceType() == null) || (target.getDeviceType() != tDevice.getDeviceType() && !target.getDeviceType().equals(tDevice.getDeviceType()))) {
                                tDevice.setDeviceType(target.getDeviceType());
                                refresh = true;
                            }
                            if ((tDevice.getAppVersionNumber() == null && target.getAppVersionNumber() != null) || (tDevice.getAppVersionNumber() != null && target.getAppVersionNumber() == null) || (target.getAppVersionNumber() != tDevice.getAppVersionNumber() && !target.getAppVersionNumber().equals(tDevice.getAppVersionNumber()))) {
                                tDevice.setAppVersionNumber(target.getAppVersionNumber());
                                refresh = true;
                            }
                            if (refresh) {
                                // A refresh sends the full update to the peer, including a status
                                // request, then saves and tells observers.
                                this.onAuthorizedDeviceOnline(tDevice, true);
                                this.saveAuthorizedContainer();
                                this.notifyTrustedChanged();
                            }
                            break;
                        }
                    }
                    if (!found) {
                        for (int i = 0; i < this.unauthorizedDevices.size(); i++) {
                            tDevice = unauthorizedDevices.get(i);
                            if (target.getId().equals(tDevice.getId())) {
                                refresh = false;
                                found = true;
                                add = false;
                                inUnauthorized = true;

                                // For an untrusted match the IP and port are updated silently;
                                // only a name, type or version change notifies observers.
                                tDevice.setIp(target.getIp());

                                tDevice.setPort(target.getPort() > 0 ? target.getPort() : ConnectionServer.getInstance().getPort());

                                tDevice.setLastOnlineTime(new Date());

                                if (!target.getName().equals(tDevice.getName())) {
                                    tDevice.setName(target.getName());
                                    refresh = true;
                                }
                                if ((tDevice.getDeviceType() == null && target.getDeviceType() != null) || (tDevice.getDeviceType() != null && target.getDeviceType() == null) || (target.getDeviceType() != tDevice.getDeviceType() && !target.getDeviceType().equals(tDevice.getDeviceType()))) {
                                    tDevice.setDeviceType(target.getDeviceType());
                                    refresh = true;
                                }
                                if ((tDevice.getAppVersionNumber() == null && target.getAppVersionNumber() != null) || (tDevice.getAppVersionNumber() != null && target.getAppVersionNumber() == null) || (target.getAppVersionNumber() != tDevice.getAppVersionNumber() && !target.getAppVersionNumber().equals(tDevice.getAppVersionNumber()))) {
                                    tDevice.setAppVersionNumber(target.getAppVersionNumber());
                                    refresh = true;
                                }
                                if (refresh) {
                                    this.notifyDevicesChanged();
                                }
                                break;
                            }
                        }
                    }
                    if (!found) {
                        if (add) {
                            // Unknown peers go through addOnlineDevice, which adds them at the
                            // head of the untrusted list and offers them to the picker.
                            this.addOnlineDevice(target);
                            id = target.getId();
                        }
                    }
                    // id holds the trusted or new device's id; for a peer already in the untrusted
                    // list it is still null when passed to resendMessage.
                    if (!inUnauthorized || !wasOnline) {
                        if (!DeviceUtils.isLimitedMode()) {
                            if (!DeviceUtils.isMonitoring()) {
                                MessageManager.getInstance().resendMessage(id);
                            }
                        }
                    }
                }
            }catch (Throwable throwable){
                Logger.error(TAG, "addOnline", throwable);
            }
        }
    }

    /**
     * The edited name is shown instead of the reported one, so after saving the observers of the
     * trusted list are told.
     */
    public void setEditedName(String deviceId, String editedName) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    authorizedDevices.get(i).setEditedName(editedName);
                    this.saveAuthorizedContainer();
                    this.notifyTrustedChanged();
                    break;
                }
            }
        }
    }

    public void setAutoFileIn(String deviceId, boolean autoFileIn) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setAutoFileIn(autoFileIn);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Changes a trusted device only; an unknown id is a no-op and the container is saved after the
     * change.
     */
    public void setAutoOpenLink(String deviceId, boolean autoOpenLink) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setAutoOpenLink(autoOpenLink);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * This flag gates the threshold check in updateDeviceStatus; the thresholds themselves are set
     * by the two methods below.
     */
    public void setBatteryLevelAlert(String deviceId, boolean batteryLevelAlert) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setBatteryLevelAlert(batteryLevelAlert);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; callers that iterate over it should hold the list lock.
     */
    public ArrayList<Device> getAuthorizedDevices(){
        waitForInit();
        return this.authorizedDevices;
    }

    /**
     * Sets the lower threshold; a value of 0 or less turns off the low-battery alert while not
     * charging.
     */
    public void setBatteryLevelAlertLess(String deviceId, int batteryLevelPercentage) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setBatteryLevelAlertLess(batteryLevelPercentage);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Returns the live trusted entry, or null when no entry has the id.
     */
    public Device findAuthorizedDevice(String deviceId) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                if(authorizedDevices.get(i).getId().equals(deviceId)) {
                    return authorizedDevices.get(i);
                }
            }
            return null;
        }
    }

    /**
     * Sets the upper threshold; a value of 0 or less turns off the full-battery alert while
     * charging.
     */
    public void setBatteryLevelAlertMore(String deviceId, int batteryLevelPercentage) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setBatteryLevelAlertMore(batteryLevelPercentage);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Builds a new list holding the ids of the online trusted devices only; untrusted peers are
     * not included.
     */
    public ArrayList<String> getOnlineDeviceIds(){
        ArrayList<String> toReturn;
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            toReturn = new ArrayList<String>();
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if(device.isOnline()){
                    toReturn.add(device.getId());
                }
            }
        }
        return toReturn;
    }

    /**
     * Initializes the singleton once. Later calls change nothing, not even the context. The check
     * is repeated inside the lock so two racing first calls cannot both load and init.
     */
    public void setContext(Context context) {
        if(initialized == false) {
            synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                if(initialized == false) {
                    this.context = context;

                    try{
                        // A load failure is logged and handled like a missing container, so a new
                        // empty one replaces it below.
                        authorizedContainer = loadAuthorizedContainer();
                    }catch (Throwable th){
                        Logger.error(TAG, "setContext", th);
                        Logger.errorWithContext(TAG, "onStartCommand", context, th);
                    }

                    // First run, or a failed load: an empty container is created and saved at
                    // once.
                    if(authorizedContainer == null) {
                        authorizedContainer = new DeviceContainer();
                        authorizedContainer.set(new ArrayList<Device>());
                        saveAuthorizedContainer();
                    }
                    authorizedDevices = authorizedContainer.get();

                    try {
                        bannedContainer = loadBannedContainer();
                    }catch (Throwable th){
                        Logger.error(TAG, "setContext", th);
                    }

                    if(bannedContainer == null) {
                        bannedContainer = new DeviceContainer();
                        bannedContainer.set(new ArrayList<Device>());
                        saveBannedContainer();
                    }
                    bannedDevices = bannedContainer.get();
                    // init needs both lists and the context, so it runs only after they are set.
                    init();
                    // Set last, so that waitForInit callers and the ping thread resume only when
                    // the lists and the picker are ready.
                    initialized = true;
                }
            }
        }
    }

    /**
     * Looks in the trusted list first and only then among untrusted peers; null when neither has
     * the id.
     */
    public Device findDevice(String deviceId) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            Device selectedDevice = null;
            boolean found = false;
            for (int i = 0; i < authorizedDevices.size(); i++) {
                if(authorizedDevices.get(i).getId().equals(deviceId)) {
                    found = true;
                    selectedDevice = authorizedDevices.get(i);
                    break;
                }
            }
            if(!found) {
                for (int i = 0; i < unauthorizedDevices.size(); i++) {
                    if (unauthorizedDevices.get(i).getId().equals(deviceId)) {
                        return unauthorizedDevices.get(i);
                    }
                }
            }
            return selectedDevice;
        }
    }

    public void setDefaultDevice(String deviceId, boolean defaultDevice) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setDefaultDevice(defaultDevice);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Endless ping loop: it sleeps 30 seconds, then under the list lock sends a ping round and
     * times out silent peers. Interrupts during the sleep are ignored.
     */
    @Override
    public void run() {
        waitForInit();
        try {
            while (true) {
                // attesa di 30 secondi prima di ogni ciclo di ping
                try {
                    // Recorded before the sleep so that checkOnlineStatus can measure how late the
                    // cycle wakes.
                    lastRunTime = new Date().getTime();
                    nextRunTime = lastRunTime + 30000;
                    Thread.sleep(30000);
                }catch (Throwable throwable){}
                try {
                    // The lock is held during all sends of the round, so other list users wait for
                    // the round to finish.
                    synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                        if(DeviceUtils.isMonitoring()){
                            this.sendPingToUnauthorized();
                        }else {
                            this.sendPingToAll();
                        }
                        // Pings go out before the check, so peers timed out now are pinged from
                        // the queue in the next cycle.
                        checkOnlineStatus();
                    }
                }catch (Throwable throwable){
                    Logger.error(TAG, "run", throwable);
                }
            }
        }finally {
            // Reached only if something escapes the loop's own catches; it updates the timing
            // fields and sleeps once before the thread ends.
            try {
                lastRunTime = new Date().getTime();
                nextRunTime = lastRunTime + 30000;
                Thread.sleep(30000);
            }catch (Throwable throwable){}
        }
    }

    /**
     * Same order as findDevice, trusted first, but each lookup takes the lock on its own.
     */
    public Device findAnyDevice(String deviceId){
        waitForInit();
        Device device = findAuthorizedDevice(deviceId);
        if(device == null) {
            device = findUnauthorizedDevice(deviceId);
        }
        return device;
    }

    public void setEnabledToReceivePhoneAndSMS(String deviceId, boolean enabledToReceivePhoneAndSMS) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setEnabledToReceivePhoneAndSMS(enabledToReceivePhoneAndSMS);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Picks between the edited name and the reported name with Strings.firstNonEmpty, passing the
     * edited name first; trusted devices are searched first, and null is returned for an unknown
     * id.
     */
    public String getDisplayName(String deviceId){
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            boolean found = false;
            String returnVal = null;
            for (int i = 0; i < authorizedDevices.size(); i++) {
                if(authorizedDevices.get(i).getId().equals(deviceId)) {
                    found = true;
                    returnVal = Strings.firstNonEmpty(authorizedDevices.get(i).getEditedName(), authorizedDevices.get(i).getName());
                    break;
                }
            }
            if(!found) {
                for (int i = 0; i < unauthorizedDevices.size(); i++) {
                    if (unauthorizedDevices.get(i).getId().equals(deviceId)) {
                        returnVal = Strings.firstNonEmpty(unauthorizedDevices.get(i).getEditedName(), unauthorizedDevices.get(i).getName());
                        break;
                    }
                }
            }
            return returnVal;
        }
    }

    public void setEnabledToReceiveRemoteControl(String deviceId, boolean enabledToReceiveRemoteControl) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setEnabledToReceiveRemoteControl(enabledToReceiveRemoteControl);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * The lock covers only the read of the field; the returned list is live and changes later.
     */
    public ArrayList<Device> getVisibleDevices(){
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            return this.visibleDevices;
        }
    }

    /**
     * Stores a device's shared encrypted key. A blank value is ignored, a key already set is kept,
     * and force also sends a ping reply to the device.
     */
    public void setEncryptedKey(String deviceId, String value, boolean force){
        if(!Strings.isBlank(value)) {
            waitForInit();
            Device device = this.findDevice(deviceId);
            // The authorized container is saved even when the device is an untrusted peer.
            if (device != null && Strings.isBlank(device.getCommonEncryptedKey())) {
                synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
                    device.setCommonEncryptedKey(value);
                    this.saveAuthorizedContainer();
                }
            }
            // An unknown device reaches this step with a null reference; the resulting exception
            // is caught and logged.
            if(force){
                try {
                    PingHandler.getInstance().sendPingReply(deviceId, device.getPort(), device.getIp(), true);
                } catch (Throwable throwable) {
                    Logger.error(TAG, "setEncryptedDeviceId", throwable);
                }
            }
        }
    }

    /**
     * Walks the picker list and collects the real device entries, skipping the prompt, the
     * separator and the ME filter entry. At the separator the collected devices are sorted. In
     * limited mode it stops there; otherwise the filter entries that follow are added unsorted, so
     * [prompt, B, A, separator, ALL, ME] gives [A, B, ALL] if the comparator orders A first.
     */
    public List<Device> getDeviceList(boolean groupByonline){
        waitForInit();
        List<Device> list = new ArrayList<Device>();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < visibleDevices.size(); i++) {
                if(!"".equals(visibleDevices.get(i).getId()) && !"0".equals(visibleDevices.get(i).getId()) && !String.valueOf(Constants.DeviceListFilter.ME.getCode()).equals(visibleDevices.get(i).getId())) {
                    list.add(visibleDevices.get(i));
                }else{
                    if("".equals(visibleDevices.get(i).getId())){
                        this.sortDevices(list, groupByonline);
                        // In limited mode only the device section is returned, without filter
                        // entries.
                        if(DeviceUtils.isLimitedMode()){
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Records a trusted peer's local and public addresses and its public port, then saves and
     * notifies observers. Example: a port of "abc" or "0" parses to 0 and is replaced by this
     * device's ConnectionServer port.
     */
    public void updateNetworkInfo(String deviceId, String localIP, String publicIP, String port, boolean portExtends){
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if (deviceId.equals(device.getId())) {
                    device.setInternalIP(localIP);
                    device.setDirectInternetIP(publicIP);
                    int p = 0;
                    try {
                        p = Integer.parseInt(port);
                    }catch (Throwable throwable){}
                    device.setDirectInternetPort(p == 0 ? ConnectionServer.getInstance().getPort() : p);
                    device.setDirectInternetPortsExtend(portExtends);
                    this.saveAuthorizedContainer();
                    this.notifyTrustedChanged();
                    break;
                }
            }
        }
    }

    public void setReceiveClipboard(String deviceId, boolean receiveClipboard) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if(deviceId.equals(device.getId())) {
                    device.setReceiveClipboard(receiveClipboard);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    public void setReceiveNotifications(String deviceId, boolean receiveNotifications) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if(deviceId.equals(device.getId())) {
                    device.setReceiveNotifications(receiveNotifications);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    public void setReceivePhoneAndSMS(String deviceId, boolean receivePhoneAndSMS) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if(deviceId.equals(device.getId())) {
                    device.setReceivePhoneAndSMS(receivePhoneAndSMS);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Expands a picker entry id into device ids. A filter code gives the matching trusted and
     * untrusted ids; any other number, or text that does not parse as a number, is returned on its
     * own.
     */
    public List<String> getIdsForType(String id) {
        waitForInit();
        List<String> toReturn = new ArrayList<String>();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            try{
                // Any id that parses to a filter code is expanded, whatever entry it came from.
                int i = Integer.parseInt(id);
                if(i == Constants.DeviceListFilter.AUTH.getCode()){
                    for (int w = 0; w < authorizedDevices.size(); w++) {
                        toReturn.add(this.authorizedDevices.get(w).getId());
                    }
                }else if(i == Constants.DeviceListFilter.AUTH_ONLINE.getCode()){
                    for (int w = 0; w < authorizedDevices.size(); w++) {
                        if (this.authorizedDevices.get(w).isOnline()) {
                            toReturn.add(this.authorizedDevices.get(w).getId());
                        }
                    }
                }else if(i == Constants.DeviceListFilter.NOT_AUTH.getCode()){
                    for (int w = 0; w < unauthorizedDevices.size(); w++) {
                        toReturn.add(this.unauthorizedDevices.get(w).getId());
                    }
                }else if(i == Constants.DeviceListFilter.ONLINE.getCode()){
                    // Untrusted peers are all added without a flag check, since being in that list
                    // already means online.
                    for (int w = 0; w < authorizedDevices.size(); w++) {
                        if (this.authorizedDevices.get(w).isOnline()) {
                            toReturn.add(this.authorizedDevices.get(w).getId());
                        }
                    }
                    for (int w = 0; w < unauthorizedDevices.size(); w++) {
                        toReturn.add(this.unauthorizedDevices.get(w).getId());
                    }
                }else if(i == Constants.DeviceListFilter.ALL.getCode()){
                    for (int w = 0; w < authorizedDevices.size(); w++) {
                        toReturn.add(this.authorizedDevices.get(w).getId());
                    }
                    for (int w = 0; w < unauthorizedDevices.size(); w++) {
                        toReturn.add(this.unauthorizedDevices.get(w).getId());
                    }
                }else{
                    toReturn.add(id);
                }
            }catch (Throwable throwable){
                // A NumberFormatException from a non-numeric id lands here, so a real device id is
                // passed back as the only entry.
                toReturn.add(id);
            }
        }
        return toReturn;
    }

    /**
     * Changes a trusted device only; an unknown id is a no-op and the container is saved after the
     * change.
     */
    public void setRejectAlarm(String deviceId, boolean rejectAlarm) {
        waitForInit();
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()){
            for (int i = 0; i < authorizedDevices.size(); i++) {
                Device device = authorizedDevices.get(i);
                if(deviceId.equals(device.getId())) {
                    device.setRejectAlarm(rejectAlarm);
                    this.saveAuthorizedContainer();
                    break;
                }
            }
        }
    }

    /**
     * Saves the trusted devices as they are now (DirectConnectionManager clears the internet
     * addresses of the ones reached through a port mapping it closed).
     */
    public void saveDevices() {
        saveAuthorizedContainer();
    }
}
