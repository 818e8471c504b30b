/*
 * Callback contract through which a file browser reports lifecycle, item-selection and
 * enabled-state changes.
 */
package net.telrovex.activity;

public interface FileBrowserListener {
	
    void onCancel();
    void onOpen();
    void onClose();
    void onConfirm();
    void onItemSelected( String title, boolean isDirectory);
    void onRefresh();
    void onStateChanged(boolean enabled);
}
