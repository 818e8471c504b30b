package net.telrovex.setting;

import java.io.Serializable;

/**
 * The app's settings: one object, read and written through SettingsManager2 (getSetting and
 * getSettings return the same one) and saved by it. The values a new install starts with:
 * visible to trusted and other devices, pokes from trusted devices, notifications and all sounds
 * on; everything else off, empty or 0 (temperature unit 0 = Celsius).
 */
public class Setting implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean autoCloseClipPopup;
    private boolean autoDeleteMissingFiles;
    private boolean clipboardAlwaysRejectUnauthorized;
    private boolean clipboardEnableInternal;
    private boolean clipboardSystemAlertWindow;
    private boolean clipboardUseOnlyInternal;
    private boolean clipboardWithoutPromptAuthorized;
    private boolean clipboardWithoutPromptUnauthorized;
    private String defaultFolderPath;
    private String defaultFolderAudioPath;
    private String defaultFolderDocumentPath;
    private String defaultFolderPhotoPath;
    private String defaultFolderVideoPath;
    private boolean directInternetConnection;
    private int directInternetConnectionPort;
    private boolean filesFromAll;
    private boolean followDeviceDarkTheme;
    private boolean hiddenHotspot;
    private boolean hideFileBrowserIcon;
    private boolean hideTabTitle;
    private String hotspotName;
    private String hotspotPassphrase;
    private boolean ignoreDefaultDevice;
    private boolean keepAliveForeground;
    private boolean keepAliveNotification;
    private String language;
    private boolean languageSetByUser;
    private boolean messagesFromAll;
    private boolean messagesToAll;
    private boolean notifications = true;
    private boolean notificationsFromNone;
    private boolean notificationsMyShowInMessages;
    private boolean notificationsShowInMessages;
    private boolean notificationsToAll;
    private boolean open;
    private boolean openAndroidHotspotSettings;
    private String phoneNumber;
    private boolean pokesAuthorized = true;
    private boolean pokesUnauthorized;
    private int receivedNotificationsType;
    private boolean saveFilesByType;
    private boolean soundFiles = true;
    private boolean soundMessages = true;
    private boolean soundNotifications = true;
    private boolean soundPokes = true;
    private boolean startOnBoot;
    private int temperatureUnit;
    private String theme;
    private boolean visibleFromAuthorized = true;
    private boolean visibleFromUnauthorized = true;
    private int selectedTab;
    private String lastSelectedDeviceId4Share;
    private boolean hideMessageEditorContainer;
    private boolean hideSMSEditorContainer;
    private boolean showFileManagerToolbar;
    private boolean internalDDNS;

    public boolean isAutoCloseClipPopup() {
        return autoCloseClipPopup;
    }

    public void setAutoCloseClipPopup(boolean autoCloseClipPopup) {
        this.autoCloseClipPopup = autoCloseClipPopup;
    }

    public boolean isAutoDeleteMissingFiles() {
        return autoDeleteMissingFiles;
    }

    public void setAutoDeleteMissingFiles(boolean autoDeleteMissingFiles) {
        this.autoDeleteMissingFiles = autoDeleteMissingFiles;
    }

    public boolean isClipboardAlwaysRejectUnauthorized() {
        return clipboardAlwaysRejectUnauthorized;
    }

    public void setClipboardAlwaysRejectUnauthorized(boolean clipboardAlwaysRejectUnauthorized) {
        this.clipboardAlwaysRejectUnauthorized = clipboardAlwaysRejectUnauthorized;
    }

    public boolean isClipboardEnableInternal() {
        return clipboardEnableInternal;
    }

    public void setClipboardEnableInternal(boolean clipboardEnableInternal) {
        this.clipboardEnableInternal = clipboardEnableInternal;
    }

    public boolean isClipboardSystemAlertWindow() {
        return clipboardSystemAlertWindow;
    }

    public void setClipboardSystemAlertWindow(boolean clipboardSystemAlertWindow) {
        this.clipboardSystemAlertWindow = clipboardSystemAlertWindow;
    }

    public boolean isClipboardUseOnlyInternal() {
        return clipboardUseOnlyInternal;
    }

    public void setClipboardUseOnlyInternal(boolean clipboardUseOnlyInternal) {
        this.clipboardUseOnlyInternal = clipboardUseOnlyInternal;
    }

    public boolean isClipboardWithoutPromptAuthorized() {
        return clipboardWithoutPromptAuthorized;
    }

    public void setClipboardWithoutPromptAuthorized(boolean clipboardWithoutPromptAuthorized) {
        this.clipboardWithoutPromptAuthorized = clipboardWithoutPromptAuthorized;
    }

    public boolean isClipboardWithoutPromptUnauthorized() {
        return clipboardWithoutPromptUnauthorized;
    }

    public void setClipboardWithoutPromptUnauthorized(boolean clipboardWithoutPromptUnauthorized) {
        this.clipboardWithoutPromptUnauthorized = clipboardWithoutPromptUnauthorized;
    }

    public String getDefaultFolderPath() {
        return defaultFolderPath;
    }

    public void setDefaultFolderPath(String defaultFolderPath) {
        this.defaultFolderPath = defaultFolderPath;
    }

    public String getDefaultFolderAudioPath() {
        return defaultFolderAudioPath;
    }

    public void setDefaultFolderAudioPath(String defaultFolderAudioPath) {
        this.defaultFolderAudioPath = defaultFolderAudioPath;
    }

    public String getDefaultFolderDocumentPath() {
        return defaultFolderDocumentPath;
    }

    public void setDefaultFolderDocumentPath(String defaultFolderDocumentPath) {
        this.defaultFolderDocumentPath = defaultFolderDocumentPath;
    }

    public String getDefaultFolderPhotoPath() {
        return defaultFolderPhotoPath;
    }

    public void setDefaultFolderPhotoPath(String defaultFolderPhotoPath) {
        this.defaultFolderPhotoPath = defaultFolderPhotoPath;
    }

    public String getDefaultFolderVideoPath() {
        return defaultFolderVideoPath;
    }

    public void setDefaultFolderVideoPath(String defaultFolderVideoPath) {
        this.defaultFolderVideoPath = defaultFolderVideoPath;
    }

    public boolean isDirectInternetConnection() {
        return directInternetConnection;
    }

    public void setDirectInternetConnection(boolean directInternetConnection) {
        this.directInternetConnection = directInternetConnection;
    }

    public int getDirectInternetConnectionPort() {
        return directInternetConnectionPort;
    }

    public void setDirectInternetConnectionPort(int directInternetConnectionPort) {
        this.directInternetConnectionPort = directInternetConnectionPort;
    }

    public boolean isFilesFromAll() {
        return filesFromAll;
    }

    public void setFilesFromAll(boolean filesFromAll) {
        this.filesFromAll = filesFromAll;
    }

    public boolean isFollowDeviceDarkTheme() {
        return followDeviceDarkTheme;
    }

    public void setFollowDeviceDarkTheme(boolean followDeviceDarkTheme) {
        this.followDeviceDarkTheme = followDeviceDarkTheme;
    }

    public boolean isHiddenHotspot() {
        return hiddenHotspot;
    }

    public void setHiddenHotspot(boolean hiddenHotspot) {
        this.hiddenHotspot = hiddenHotspot;
    }

    public boolean isHideFileBrowserIcon() {
        return hideFileBrowserIcon;
    }

    public void setHideFileBrowserIcon(boolean hideFileBrowserIcon) {
        this.hideFileBrowserIcon = hideFileBrowserIcon;
    }

    public boolean isHideTabTitle() {
        return hideTabTitle;
    }

    public void setHideTabTitle(boolean hideTabTitle) {
        this.hideTabTitle = hideTabTitle;
    }

    public String getHotspotName() {
        return hotspotName;
    }

    public void setHotspotName(String hotspotName) {
        this.hotspotName = hotspotName;
    }

    public String getHotspotPassphrase() {
        return hotspotPassphrase;
    }

    public void setHotspotPassphrase(String hotspotPassphrase) {
        this.hotspotPassphrase = hotspotPassphrase;
    }

    public boolean isIgnoreDefaultDevice() {
        return ignoreDefaultDevice;
    }

    public void setIgnoreDefaultDevice(boolean ignoreDefaultDevice) {
        this.ignoreDefaultDevice = ignoreDefaultDevice;
    }

    public boolean isKeepAliveForeground() {
        return keepAliveForeground;
    }

    public void setKeepAliveForeground(boolean keepAliveForeground) {
        this.keepAliveForeground = keepAliveForeground;
    }

    public boolean isKeepAliveNotification() {
        return keepAliveNotification;
    }

    public void setKeepAliveNotification(boolean keepAliveNotification) {
        this.keepAliveNotification = keepAliveNotification;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isLanguageSetByUser() {
        return languageSetByUser;
    }

    public void setLanguageSetByUser(boolean languageSetByUser) {
        this.languageSetByUser = languageSetByUser;
    }

    public boolean isMessagesFromAll() {
        return messagesFromAll;
    }

    public void setMessagesFromAll(boolean messagesFromAll) {
        this.messagesFromAll = messagesFromAll;
    }

    public boolean isMessagesToAll() {
        return messagesToAll;
    }

    public void setMessagesToAll(boolean messagesToAll) {
        this.messagesToAll = messagesToAll;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public boolean isNotificationsFromNone() {
        return notificationsFromNone;
    }

    public void setNotificationsFromNone(boolean notificationsFromNone) {
        this.notificationsFromNone = notificationsFromNone;
    }

    public boolean isNotificationsMyShowInMessages() {
        return notificationsMyShowInMessages;
    }

    public void setNotificationsMyShowInMessages(boolean notificationsMyShowInMessages) {
        this.notificationsMyShowInMessages = notificationsMyShowInMessages;
    }

    public boolean isNotificationsShowInMessages() {
        return notificationsShowInMessages;
    }

    public void setNotificationsShowInMessages(boolean notificationsShowInMessages) {
        this.notificationsShowInMessages = notificationsShowInMessages;
    }

    public boolean isNotificationsToAll() {
        return notificationsToAll;
    }

    public void setNotificationsToAll(boolean notificationsToAll) {
        this.notificationsToAll = notificationsToAll;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isOpenAndroidHotspotSettings() {
        return openAndroidHotspotSettings;
    }

    public void setOpenAndroidHotspotSettings(boolean openAndroidHotspotSettings) {
        this.openAndroidHotspotSettings = openAndroidHotspotSettings;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isPokesAuthorized() {
        return pokesAuthorized;
    }

    public void setPokesAuthorized(boolean pokesAuthorized) {
        this.pokesAuthorized = pokesAuthorized;
    }

    public boolean isPokesUnauthorized() {
        return pokesUnauthorized;
    }

    public void setPokesUnauthorized(boolean pokesUnauthorized) {
        this.pokesUnauthorized = pokesUnauthorized;
    }

    public int getReceivedNotificationsType() {
        return receivedNotificationsType;
    }

    public void setReceivedNotificationsType(int receivedNotificationsType) {
        this.receivedNotificationsType = receivedNotificationsType;
    }

    public boolean isSaveFilesByType() {
        return saveFilesByType;
    }

    public void setSaveFilesByType(boolean saveFilesByType) {
        this.saveFilesByType = saveFilesByType;
    }

    public boolean isSoundFiles() {
        return soundFiles;
    }

    public void setSoundFiles(boolean soundFiles) {
        this.soundFiles = soundFiles;
    }

    public boolean isSoundMessages() {
        return soundMessages;
    }

    public void setSoundMessages(boolean soundMessages) {
        this.soundMessages = soundMessages;
    }

    public boolean isSoundNotifications() {
        return soundNotifications;
    }

    public void setSoundNotifications(boolean soundNotifications) {
        this.soundNotifications = soundNotifications;
    }

    public boolean isSoundPokes() {
        return soundPokes;
    }

    public void setSoundPokes(boolean soundPokes) {
        this.soundPokes = soundPokes;
    }

    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    public void setStartOnBoot(boolean startOnBoot) {
        this.startOnBoot = startOnBoot;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public boolean isVisibleFromAuthorized() {
        return visibleFromAuthorized;
    }

    public void setVisibleFromAuthorized(boolean visibleFromAuthorized) {
        this.visibleFromAuthorized = visibleFromAuthorized;
    }

    public boolean isVisibleFromUnauthorized() {
        return visibleFromUnauthorized;
    }

    public void setVisibleFromUnauthorized(boolean visibleFromUnauthorized) {
        this.visibleFromUnauthorized = visibleFromUnauthorized;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public String getLastSelectedDeviceId4Share() {
        return lastSelectedDeviceId4Share;
    }

    public void setLastSelectedDeviceId4Share(String lastSelectedDeviceId4Share) {
        this.lastSelectedDeviceId4Share = lastSelectedDeviceId4Share;
    }

    public boolean isHideMessageEditorContainer() {
        return hideMessageEditorContainer;
    }

    public void setHideMessageEditorContainer(boolean hideMessageEditorContainer) {
        this.hideMessageEditorContainer = hideMessageEditorContainer;
    }

    public boolean isHideSMSEditorContainer() {
        return hideSMSEditorContainer;
    }

    public void setHideSMSEditorContainer(boolean hideSMSEditorContainer) {
        this.hideSMSEditorContainer = hideSMSEditorContainer;
    }

    public boolean isShowFileManagerToolbar() {
        return showFileManagerToolbar;
    }

    public void setShowFileManagerToolbar(boolean showFileManagerToolbar) {
        this.showFileManagerToolbar = showFileManagerToolbar;
    }

    public boolean isInternalDDNS() {
        return internalDDNS;
    }

    public void setInternalDDNS(boolean internalDDNS) {
        this.internalDDNS = internalDDNS;
    }
}

