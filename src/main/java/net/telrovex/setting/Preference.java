package net.telrovex.setting;

import java.io.Serializable;

/**
 * What the screens remember between uses: view and sort type per file category (0 = not set
 * yet, the screen then picks its default), the last file category and folder, and the remote
 * control's last device and panels. Saved by SettingsManager2 with the settings.
 */
public class Preference implements Serializable {

    private static final long serialVersionUID = 1L;

    private int viewTypeApk;
    private int viewTypeAudio;
    private int viewTypeDocument;
    private int viewTypeDownload;
    private int viewTypePhoto;
    private int viewTypeVideo;
    private int orderTypeApk;
    private int orderTypeAudio;
    private int orderTypeDocument;
    private int orderTypeDownload;
    private int orderTypePhoto;
    private int orderTypeVideo;
    private String fileType2Show;
    private String lastSelectedDirectory;
    private String lastUsedDevice4RC;
    private boolean showKeyboardRC;
    private boolean showRemoteRC;

    public int getViewTypeApk() {
        return viewTypeApk;
    }

    public void setViewTypeApk(int viewTypeApk) {
        this.viewTypeApk = viewTypeApk;
    }

    public int getViewTypeAudio() {
        return viewTypeAudio;
    }

    public void setViewTypeAudio(int viewTypeAudio) {
        this.viewTypeAudio = viewTypeAudio;
    }

    public int getViewTypeDocument() {
        return viewTypeDocument;
    }

    public void setViewTypeDocument(int viewTypeDocument) {
        this.viewTypeDocument = viewTypeDocument;
    }

    public int getViewTypeDownload() {
        return viewTypeDownload;
    }

    public void setViewTypeDownload(int viewTypeDownload) {
        this.viewTypeDownload = viewTypeDownload;
    }

    public int getViewTypePhoto() {
        return viewTypePhoto;
    }

    public void setViewTypePhoto(int viewTypePhoto) {
        this.viewTypePhoto = viewTypePhoto;
    }

    public int getViewTypeVideo() {
        return viewTypeVideo;
    }

    public void setViewTypeVideo(int viewTypeVideo) {
        this.viewTypeVideo = viewTypeVideo;
    }

    public int getOrderTypeApk() {
        return orderTypeApk;
    }

    public void setOrderTypeApk(int orderTypeApk) {
        this.orderTypeApk = orderTypeApk;
    }

    public int getOrderTypeAudio() {
        return orderTypeAudio;
    }

    public void setOrderTypeAudio(int orderTypeAudio) {
        this.orderTypeAudio = orderTypeAudio;
    }

    public int getOrderTypeDocument() {
        return orderTypeDocument;
    }

    public void setOrderTypeDocument(int orderTypeDocument) {
        this.orderTypeDocument = orderTypeDocument;
    }

    public int getOrderTypeDownload() {
        return orderTypeDownload;
    }

    public void setOrderTypeDownload(int orderTypeDownload) {
        this.orderTypeDownload = orderTypeDownload;
    }

    public int getOrderTypePhoto() {
        return orderTypePhoto;
    }

    public void setOrderTypePhoto(int orderTypePhoto) {
        this.orderTypePhoto = orderTypePhoto;
    }

    public int getOrderTypeVideo() {
        return orderTypeVideo;
    }

    public void setOrderTypeVideo(int orderTypeVideo) {
        this.orderTypeVideo = orderTypeVideo;
    }

    public String getFileType2Show() {
        return fileType2Show;
    }

    public void setFileType2Show(String fileType2Show) {
        this.fileType2Show = fileType2Show;
    }

    public String getLastSelectedDirectory() {
        return lastSelectedDirectory;
    }

    public void setLastSelectedDirectory(String lastSelectedDirectory) {
        this.lastSelectedDirectory = lastSelectedDirectory;
    }

    public String getLastUsedDevice4RC() {
        return lastUsedDevice4RC;
    }

    public void setLastUsedDevice4RC(String lastUsedDevice4RC) {
        this.lastUsedDevice4RC = lastUsedDevice4RC;
    }

    public boolean isShowKeyboardRC() {
        return showKeyboardRC;
    }

    public void setShowKeyboardRC(boolean showKeyboardRC) {
        this.showKeyboardRC = showKeyboardRC;
    }

    public boolean isShowRemoteRC() {
        return showRemoteRC;
    }

    public void setShowRemoteRC(boolean showRemoteRC) {
        this.showRemoteRC = showRemoteRC;
    }
}
