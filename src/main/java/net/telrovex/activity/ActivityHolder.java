/*
 * Exposes the FileBrowserListener that owns the implementing object.
 */
package net.telrovex.activity;

public interface ActivityHolder {
    FileBrowserListener getOwner();
}
