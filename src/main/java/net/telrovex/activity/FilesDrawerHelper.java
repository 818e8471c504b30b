package net.telrovex.activity;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.ResourceUtils;

/**
 * The drawer of the category screen: one entry per category and one for the folder browser. The
 * entries are views of the activity_files layout whose clicks go to the presenter by their
 * resource entry name.
 */
public final class FilesDrawerHelper {

    private static final String[] ENTRIES = {"action_browse_photos", "action_browse_music", "action_browse_videos",
            "action_browse_documents", "action_browse_downloads", "action_browse_apks", "action_file_browse"};

    private DrawerLayout drawer;
    private View drawerView;

    public void setupViews(FilesActivity activity, FileBrowserPresenter presenter) {
        drawer = activity.findViewById(ResourceUtils.getViewId("filesDrawerLayout", activity));
        drawerView = activity.findViewById(ResourceUtils.getViewId("filesDrawer", activity));
        for (String entry : ENTRIES) {
            presenter.bindClick(activity.findViewById(ResourceUtils.getViewId(entry, activity)));
        }
    } // setupViews

    public void openFilesDrawer() {
        if (drawer != null) {
            drawer.openDrawer(drawerView);
        }
    } // openFilesDrawer

    public void closeFilesDrawer() {
        if (drawer != null) {
            drawer.closeDrawer(drawerView);
        }
    } // closeFilesDrawer

    /**
     * False until setupViews has run.
     */
    public boolean isFilesDrawerOpen() {
        return drawer != null && drawer.isDrawerOpen(drawerView);
    } // isFilesDrawerOpen

} // FilesDrawerHelper
