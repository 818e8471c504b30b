/*
 * Runs a file-picker screen for one category: photos, music, videos, documents, downloads or
 * installed apps. It reads the launching intent, picks a layout and restores the category's saved
 * view and sort choice. It then fills a files list that a FileListAdapter shows in a RecyclerView.
 * Startup goes through init, which posts readIntent, setupContent, findViews and loadFiles to the
 * UI thread in that order; loadFiles later posts setupRecyclerView, which rebuilds the adapter and
 * starts the category's scan. The scans post their changes to the files list and views to the UI
 * thread. Toolbar clicks arrive through bindClick as resource entry names and are dispatched by
 * onActionClick; the listener callbacks show and hide the send and share buttons.
 */
package net.telrovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.base.AppContext;
import app.files.FileTypes;
import app.files.TaggedFile;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import app.util.UiUtils;
import app.filebrowser.FileListAdapter;
import net.telrovex.setting.Preference;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;

public final class FileBrowserPresenter implements FileBrowserListener {

    /**
     * Log tag passed to Logger.error and Logger.report in every catch block of this class.
     */
    private final String tag = FileBrowserPresenter.class.getName();

    private View selectAllButton;
    private RecyclerView recyclerView;
    private View shareFilesButton;
    private View sendFilesButton;
    /**
     * View-mode buttons; updateToolbar shows only the one that leads to the next mode, so at most
     * one of the four is visible at a time.
     */
    private View listViewButton, gridViewButton, gridBigViewButton, gridPreviewButton;
    private ImageButton nameOrderButton;
    private ImageButton dateOrderButton;
    private FileListAdapter adapter;
    private ProgressBar loadingProgressBar;
    /**
     * Sort icons loaded once in findViews; updateToolbar picks the plain, ascending or descending
     * one from sortOrder.
     */
    private Drawable sortByNameIcon, sortByNameAscIcon, sortByNameDescIcon;
    private Drawable sortByTimeIcon, sortByTimeAscIcon, sortByTimeDescIcon;
    private TextView fileCountView;
    private TextView sizeView;
    private TextView selectionInfoView;
    private ViewGroup toolbarLineContainer;
    /**
     * Created only in setupContent's full-screen branch, so it stays null when the screen opens as
     * a content-only page.
     */
    private FilesDrawerHelper drawer;

    /**
     * True while a non-blank filter is applied; filterFiles uses it to choose between a matching
     * subset and the whole list.
     */
    private boolean filtering;
    private AppCompatEditText filterEditText;
    /**
     * Upper-cased, trimmed filter text, so matching ignores case; null when no filter is set.
     */
    private String filterText;
    /**
     * Subset shown while filtering; setupRecyclerView shows it instead of files when it is not
     * null.
     */
    private List<File> filteredFiles;
    private TextView receiverNameView;
    private Activity activity;
    /**
     * The same activity cast to ActivityHolder and handed to each new FileListAdapter.
     */
    private ActivityHolder host;
    /**
     * Category key such as "photo", "music", "video", "document", "downloads" or "apps"; it
     * selects the layout defaults, the scan method and the preference slots.
     */
    private String type;
    /**
     * Extension list used by retrieveAllFiles; applyPreferences sets it only for photo, music,
     * video and document.
     */
    private String extensions;
    /**
     * The list the scans fill. The scans clear and refill it rather than replacing it, so the
     * object handed to the adapter in setupRecyclerView stays the one being updated.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Storage roots from FileTypes, waited for in retrieveAllFiles; externalFiles are added to
     * them when present.
     */
    private List<File> storageFiles;
    private List<File> externalFiles;
    /**
     * 1 list, 2 grid, 3 big grid with one column fewer, 4 horizontal strip with an image or video
     * preview; see setupRecyclerView.
     */
    private int viewType;
    /**
     * 1 and 2 are the name orders, 3 and 4 the time orders; updateToolbar shows the descending
     * icon for 1 and 3 and the ascending icon for 2 and 4.
     */
    private int sortOrder;
    /**
     * Set when the intent carries a "go" extra; it forces the full layout with the drawer.
     */
    private boolean directOpen;

    /**
     * Target device from the intent; when deviceId is set, sending goes to online devices instead
     * of other apps and the share button stays hidden.
     */
    private String deviceId, deviceName;

    /**
     * Undoes applyFilter in the same order: restore the full list, sort it, clear the text, then
     * refresh the icon, counts and send button. If a selected file is still visible, onConfirm
     * shows the send button; otherwise onStateChanged hides it.
     */
    private void resetFilter() {
        filterText = null;
        filtering = false;
        filteredFiles = null;
        adapter.setFilter(null);
        adapter.setFiles(files);
        sortFiles();
        filterEditText.setText(null);
        onRefresh();
        updateFilterIcon();
        updateCounts(files);
        if (adapter.getFilteredSelectedFiles().isEmpty()) {
            onStateChanged(false);
        } else {
            onConfirm();
        }
    }

    /**
     * Relies on applyFilter having just put the full files list into the adapter. With an app list
     * sorted by name (first entry a TaggedFile and sortOrder 1 or 2), it matches the tag, which is
     * the app label, instead of the file name. Example: filter text "CAM" keeps "Camera.apk"
     * because "CAMERA.APK" contains it. When not filtering, it returns the files list itself, not
     * a copy.
     */
    private List<File> filterFiles() {
        boolean tagported = adapter.getFiles().size() > 0 && adapter.getFiles().get(0) instanceof TaggedFile && (sortOrder == 1 || sortOrder == 2);
        List<File> ff = null;
        if (filtering) {
            ff = new ArrayList<File>();
            for (int i = 0; i < adapter.getFiles().size(); i++) {
                Object ofile = adapter.getFiles().get(i);
                // && binds tighter than ||, so this reads as (name match without tags) or (tag
                // match with tags).
                if (tagported == false && ((File)ofile).getName().toUpperCase().contains(filterText) || (tagported && ((TaggedFile)ofile).getTag().toUpperCase().contains(filterText))) {
                    ff.add(files.get(i));
                }
            }
        } else {
            ff = files;
        }
        return ff;
    }

    /**
     * Only reads extras; a missing extra leaves type, deviceId or deviceName null, and any failure
     * is logged and reported rather than stopping startup.
     */
    private void readIntent() {
        try {
            Intent i = activity.getIntent();
            if (i != null) {
                type = i.getStringExtra("type"); // may be null
                String go = i.getStringExtra("go"); // may be null
                // Only the presence of "go" matters; openBrowser always sets it to "1".
                directOpen = go != null;
                deviceId = i.getStringExtra("deviceId");
                deviceName = i.getStringExtra("deviceName");
            }
        } catch (Throwable e) {
            Logger.error(tag, "getIntent", e);
            Logger.report(tag, "getIntent", activity, e);
        }
    }

    /**
     * Posted to the UI thread so retrieveAllFiles can call it from its worker thread. It always
     * hides the progress bar. It hides the toolbar line when there are no files; otherwise it sets
     * both sort icons and the single view-mode button that leads to the next mode.
     */
    private void updateToolbar() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loadingProgressBar.setVisibility(View.GONE);
                if (files == null || files.size() == 0) {
                    toolbarLineContainer.setVisibility(View.GONE);
                }  else {
                    toolbarLineContainer.setVisibility(View.VISIBLE);
                    Drawable d = sortOrder == 3 ? sortByTimeDescIcon : sortOrder == 4 ? sortByTimeAscIcon : sortByTimeIcon;
                    dateOrderButton.setImageDrawable(d);
                    dateOrderButton.setVisibility(View.VISIBLE);
                    d = sortOrder == 1 ? sortByNameDescIcon : sortOrder == 2 ? sortByNameAscIcon : sortByNameIcon;
                    nameOrderButton.setImageDrawable(d);
                    nameOrderButton.setVisibility(View.VISIBLE);
                    // Photo and video cycle through four modes. viewType 2 shows the big-grid
                    // button, 3 shows the preview button, 1 shows the grid button and 4 shows the
                    // list button, so clicks go 1 to 2 to 3 to 4 and back to 1.
                    if ("photo".equals(type) || "video".equals(type)) {
                        if (viewType == 2) {
                            listViewButton.setVisibility(View.GONE);
                            gridViewButton.setVisibility(View.GONE);
                            gridBigViewButton.setVisibility(View.VISIBLE);
                            gridPreviewButton.setVisibility(View.GONE);
                        } else if (viewType == 3) {
                            gridViewButton.setVisibility(View.GONE);
                            gridBigViewButton.setVisibility(View.GONE);
                            gridPreviewButton.setVisibility(View.VISIBLE);
                            listViewButton.setVisibility(View.GONE);
                        } else if (viewType == 1 || viewType == 4) {
                            gridPreviewButton.setVisibility(View.GONE);
                            if (viewType == 1) {
                                listViewButton.setVisibility(View.GONE);
                                gridViewButton.setVisibility(View.VISIBLE);
                            } else {
                                listViewButton.setVisibility(View.VISIBLE);
                                gridViewButton.setVisibility(View.GONE);
                            }
                            gridBigViewButton.setVisibility(View.GONE);
                        }
                    } else {
                        // The other categories toggle between list and grid only; any grid mode (2
                        // or 3) offers the list button, and anything else offers the grid button.
                        if (viewType == 2 || viewType == 3) {
                            listViewButton.setVisibility(View.VISIBLE);
                            gridViewButton.setVisibility(View.GONE);
                        } else {
                            listViewButton.setVisibility(View.GONE);
                            gridViewButton.setVisibility(View.VISIBLE);
                        }
                        gridPreviewButton.setVisibility(View.GONE);
                        gridBigViewButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Opens another category by starting a fresh activity with "go" set, so it gets the drawer
     * layout, and finishes this one, so categories do not stack up on back.
     */
    private void openBrowser(String ctype) {
        Intent i = new Intent(activity, FilesActivity.class);
        i.putExtra("type", ctype);
        i.putExtra("go", "1");
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Sorts the adapter's current list in place, whether it holds the full list or the filtered
     * one. App lists sorted by name use the tagged sort so that apps order by label. The local
     * files shadows the field.
     */
    private void sortFiles() {
        List<File> files = adapter.getFiles();
        boolean tagported = files.size() > 0 && files.get(0) instanceof TaggedFile && (sortOrder == 1 || sortOrder == 2);
        int t = sortOrder;
        if (tagported) {
            FileTypes.sortTaggedFiles(files, t, true);
        } else {
            FileTypes.sortFiles(files, t);
        }
        adapter.setFiles(files);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on a worker thread inside a lock on this presenter, so two rebuilds scan one at a time.
     * Storage roots can come back null at first, so it polls; then each root and external root is
     * scanned with the category's extensions. Clear, add and summary steps are posted from this
     * one thread, so they run on the UI thread in the order posted.
     */
    private void retrieveAllFiles() {
        try {
            showLoading();
            storageFiles = FileTypes.getStorageFiles();
            // First wait: up to 200 polls 50 ms apart, about 10 seconds.
            for (int i = 0; storageFiles == null && i < 200; i++) {
                // wait for the storage files
                try {
                    Thread.sleep(50);
                    storageFiles = FileTypes.getStorageFiles();
                } catch (Throwable e) {
                    // silent
                }
            }
            if (storageFiles == null) {
                // another waiting budget
                for (int i = 0; i < 100; i++) {
                    if (storageFiles != null) {
                        break;
                    }
                    // wait for the storage files
                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        // silent
                    }
                    storageFiles = FileTypes.getStorageFiles();
                }
            }
            // Still no roots: stop and only reset the toolbar, which also removes the progress
            // bar.
            if (storageFiles == null) {
                updateToolbar();
                return;
            }
            List<File> af = new ArrayList<File>();
            af.addAll(storageFiles);
            externalFiles = FileTypes.getExternalFiles();
            if (externalFiles != null) {
                af.addAll(externalFiles);
            }
            // The clear is posted before any add, so a rescan replaces the list instead of
            // appending to it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    files.clear();
                    fileCountView.setText("");
                    sizeView.setText("");
                }
            });
            double total = 0;
            for (int i = 0; i < af.size(); i++) {
                // Each result map gives the matches under "files" and their byte total under
                // "size"; roots with no match add nothing.
                HashMap r = FileTypes.findFiles(af.get(i), extensions, false, true);
                List found = (List) r.get("files");
                if (found.size() > 0) {
                    double tmp = (double) r.get("size");
                    total += tmp;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                files.addAll(found);
                            } catch (Throwable e) {
                                Logger.error(tag, "retrieveAllFiles", e);
                            }
                        }
                    });
                }
            }
            // Copied to a final local so the posted Runnable can capture it.
            double ft = total;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    updateToolbar();
                    fileCountView.setText(files.size() + " " + ResourceUtils.getString("file_browser_files", activity));
                    sizeView.setVisibility(View.VISIBLE);
                    sizeView.setText(FileTypes.formatSize(ft));
                    FileTypes.sortFiles(files, sortOrder);
                    adapter.notifyDataSetChanged();
                }
            });
            FileTypes.refresh(activity);
        } catch (Throwable e) {
            Logger.error(tag, "retrieveAllFiles", e);
        }
    }

    /**
     * The whole scan runs in the posted Runnable, on the UI thread. It keeps only apps whose
     * package file is readable and that have a launch intent. Each one becomes a TaggedFile whose
     * tag is the app name, which the sort and filter use. The total is the sum of the package file
     * sizes.
     */
    private void retrieveApps() {
        showLoading();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    List<File> files = new ArrayList<File>();
                    List<File> apks = new ArrayList<File>();
                    List<String> apksNames = new ArrayList<String>();
                    double total = 0;
                    final PackageManager pm = activity.getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo packageInfo : packages) {
                        File f = new File(packageInfo.sourceDir);
                        if (f.canRead() && pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                            String name = AppUtils.getAppName(packageInfo.packageName, activity);
                            apks.add(f);
                            apksNames.add(name);
                            TaggedFile tf = new TaggedFile(f.getAbsolutePath());
                            tf.setTag(name);
                            files.add(tf);
                            total += (double) f.length();
                        }
                    }
                    // Sorted before the shared list is replaced, so the adapter is not shown an
                    // unsorted list.
                    FileTypes.sortTaggedFiles(files, sortOrder, true);
                    // Preloading each package's info is moved off the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            for (int i = 0; i < apks.size(); i++) {
                                AppUtils.preloadApkInfo(apks.get(i).getAbsolutePath(), activity);
                            }
                        }
                    }).start();
                    // Clear and addAll keep the field's list object instead of assigning the local
                    // list, whose name shadows the field.
                    FileBrowserPresenter.this.files.clear();
                    FileBrowserPresenter.this.files.addAll(files);
                    updateToolbar();
                    fileCountView.setText(FileBrowserPresenter.this.files.size() + " " + ResourceUtils.getString("file_browser_files", activity));
                    sizeView.setVisibility(View.VISIBLE);
                    sizeView.setText(FileTypes.formatSize(total));
                    adapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    Logger.error(tag, "retrieveApps", e);
                }
            }
        });
    }

    /**
     * Collects the public Downloads folder on the calling thread, then posts the list swap, size
     * total, count and sort to the UI thread. Sizes are summed from File.length of each found
     * entry.
     */
    private void retrieveDownloads() {
        try {
            showLoading();
            String dpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            ArrayList<File> allPaths = new ArrayList<File>();
            List<File> found = new ArrayList<File>();
            FileTypes.collectFiles(dpath, found, allPaths);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        files.clear();
                        files.addAll(found);
                        updateToolbar();
                        double t = 0;
                        for (int i = 0; i < found.size(); i++) {
                            t += (double) found.get(i).length();
                        }
                        fileCountView.setText(files.size()+" "+ResourceUtils.getString("file_browser_files", activity));
                        sizeView.setVisibility(View.VISIBLE);
                        sizeView.setText(FileTypes.formatSize(t));
                        FileTypes.sortFiles(files, sortOrder);
                        adapter.notifyDataSetChanged();
                    } catch (Throwable e) {
                        Logger.error(tag, "retrieveDownloads", e);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.error(tag, "retrieveDownloads", e);
        }
    }

    /**
     * Stores sortOrder in the current category's slot and saves the settings; an unknown type
     * changes no slot but still saves.
     */
    private void saveOrderType() {
        Preference p = SettingsManager2.getInstance().getPreference();
        if ("photo".equals(type)) {
            p.setOrderTypePhoto(sortOrder);
        } else if ("music".equals(type)) {
            p.setOrderTypeAudio(sortOrder);
        } else if ("video".equals(type)) {
            p.setOrderTypeVideo(sortOrder);
        } else if ("document".equals(type)) {
            p.setOrderTypeDocument(sortOrder);
        } else if ("downloads".equals(type)) {
            p.setOrderTypeDownload(sortOrder);
        } else if ("apps".equals(type)) {
            p.setOrderTypeApk(sortOrder);
        }
        SettingsManager2.getInstance().save();
    }

    /**
     * Same as saveOrderType but for viewType; onActionClick calls it after a view-mode change has
     * rebuilt the list.
     */
    private void saveViewType() {
        Preference p = SettingsManager2.getInstance().getPreference();
        if ("photo".equals(type)) {
            p.setViewTypePhoto(viewType);
        } else if ("music".equals(type)) {
            p.setViewTypeAudio(viewType);
        } else if ("video".equals(type)) {
            p.setViewTypeVideo(viewType);
        } else if ("document".equals(type)) {
            p.setViewTypeDocument(viewType);
        } else if ("downloads".equals(type)) {
            p.setViewTypeDownload(viewType);
        } else if ("apps".equals(type)) {
            p.setViewTypeApk(viewType);
        }
        SettingsManager2.getInstance().save();
    }

    private void shareWithApp(List<String> _sf) {
        final List<String> sharedFiles = _sf;
        Intent intent = new Intent(activity, ShareListenerActivity.class);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        for (String s : sharedFiles) {
            fileUris.add(Uri.parse(s));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        activity.startActivity(intent);
    }

    /**
     * Picks between two layouts. A direct open, or a launch without a category, gets the full
     * layout with the drawer and no back button. The category falls back to the saved one, then to
     * "photo", and is saved again so a later launch without one reopens it. An embedded launch
     * gets the content-only layout with a back button and no drawer.
     */
    private void setupContent() {
        if (directOpen || Strings.isBlank(type)) {
            activity.setContentView(ResourceUtils.getLayoutId("activity_files", activity));
            if (Strings.isBlank(type)) {
                type = SettingsManager2.getInstance().getPreference().getFileType2Show();
                if (Strings.isBlank(type)) {
                    type = "photo";
                }
            }
            SettingsManager2.getInstance().getPreference().setFileType2Show(type);
            SettingsManager2.getInstance().save();

            activity.findViewById(ResourceUtils.getViewId("action_files_back", activity)).setVisibility(View.GONE);
            activity.findViewById(ResourceUtils.getViewId("action_files_drawer", activity)).setVisibility(View.VISIBLE);

            drawer = new FilesDrawerHelper();
            AppContext.getInstance().attachActivity(activity);
        } else {
            activity.setContentView(ResourceUtils.getLayoutId("activity_files_content", activity));
            activity.findViewById(ResourceUtils.getViewId("action_files_back", activity)).setVisibility(View.VISIBLE);
            activity.findViewById(ResourceUtils.getViewId("action_files_drawer", activity)).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a close icon while a filter is applied and a filter icon otherwise; the touch listener
     * in findViews treats taps on this left icon as a reset.
     */
    private void updateFilterIcon() {
        filterEditText.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawableId(filtering ? "close" : "filter_list", activity), 0, 0, 0);
    }

    /**
     * Order matters: the full list must be in the adapter before filterFiles walks it. The
     * filtered result then replaces it and is sorted, and the counts show only the matches. Blank
     * text turns filtering off, and filterFiles then returns the full list.
     */
    private void applyFilter() {
        filterText = filterEditText.getText().toString();
        if (filterText != null) {
            filterText = filterText.toUpperCase().trim();
        }
        filtering = !Strings.isBlank(filterText);
        adapter.setFilter(filterText);
        adapter.setFiles(files);
        filteredFiles = filterFiles();
        adapter.setFiles(filteredFiles);
        sortFiles();
        onRefresh();
        updateFilterIcon();
        updateCounts(filteredFiles);
        if (adapter.getFilteredSelectedFiles().isEmpty()) {
            onStateChanged(false);
        } else {
            onConfirm();
        }
    }

    /**
     * Must run after setupContent has set the layout, since every lookup goes through the
     * activity's current view tree. Most buttons route through bindClick, so onActionClick
     * receives their resource entry names as ids.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void findViews() {
        bindClick(activity.findViewById(ResourceUtils.getViewId("action_files_back", activity)));
        bindClick(activity.findViewById(ResourceUtils.getViewId("action_files_drawer", activity)));
        selectAllButton = activity.findViewById(ResourceUtils.getViewId("actionSelectAll", activity));
        bindClick(selectAllButton);
        listViewButton = activity.findViewById(ResourceUtils.getViewId("actionListView", activity));
        bindClick(listViewButton);
        gridViewButton = activity.findViewById(ResourceUtils.getViewId("actionGridView", activity));
        bindClick(gridViewButton);
        gridBigViewButton = activity.findViewById(ResourceUtils.getViewId("actionGridBigView", activity));
        bindClick(gridBigViewButton);
        gridPreviewButton = activity.findViewById(ResourceUtils.getViewId("actionGridPreviewView", activity));
        bindClick(gridPreviewButton);
        nameOrderButton = activity.findViewById(ResourceUtils.getViewId("actionNameOrder", activity));
        bindClick(nameOrderButton);
        dateOrderButton = activity.findViewById(ResourceUtils.getViewId("actionDateOrder", activity));
        bindClick(dateOrderButton);
        sendFilesButton = activity.findViewById(ResourceUtils.getViewId("actionSendFiles", activity));
        bindClick(sendFilesButton);
        // Below API 21 the send and share buttons get an 8-unit side margin through
        // UiUtils.dpToPixels.
        if (Build.VERSION.SDK_INT < 21) {
            ((CoordinatorLayout.LayoutParams) sendFilesButton.getLayoutParams()).rightMargin = UiUtils.dpToPixels(8, activity);
        }
        shareFilesButton = activity.findViewById(ResourceUtils.getViewId("actionShareFiles", activity));
        bindClick(shareFilesButton);
        // A long press shares with alwaysAsk set to true, while a normal click passes false
        // through onActionClick.
        shareFilesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                shareFiles(true);
                return true;
            }
        });
        if (Build.VERSION.SDK_INT < 21) {
            ((CoordinatorLayout.LayoutParams) shareFilesButton.getLayoutParams()).leftMargin = UiUtils.dpToPixels(8, activity);
        }
        // The six sort icons are loaded here once, so updateToolbar only swaps drawables.
        loadingProgressBar = activity.findViewById(ResourceUtils.getViewId("loadingProgressBar", activity));
        toolbarLineContainer = activity.findViewById(ResourceUtils.getViewId("toolbarLineContainer", activity));
        sortByNameIcon = activity.getResources().getDrawable(ResourceUtils.getDrawableId("sort_by_name", activity));
        sortByNameAscIcon = activity.getResources().getDrawable(ResourceUtils.getDrawableId("sort_by_name_asc", activity));
        sortByNameDescIcon = activity.getResources().getDrawable(ResourceUtils.getDrawableId("sort_by_name_desc", activity));
        sortByTimeIcon = activity.getResources().getDrawable(ResourceUtils.getDrawableId("sort_by_time", activity));
        sortByTimeAscIcon = activity.getResources().getDrawable(ResourceUtils.getDrawableId("sort_by_time_asc", activity));
        sortByTimeDescIcon = activity.getResources().getDrawable(ResourceUtils.getDrawableId("sort_by_time_desc", activity));
        fileCountView = activity.findViewById(ResourceUtils.getViewId("currentPathNumberOfFiles", activity));
        sizeView = activity.findViewById(ResourceUtils.getViewId("currentPathSize", activity));
        selectionInfoView = activity.findViewById(ResourceUtils.getViewId("selectionInfo", activity));
        bindClick(activity.findViewById(ResourceUtils.getViewId("filterSearch", activity)));
        filterEditText = activity.findViewById(ResourceUtils.getViewId("filterEditText", activity));
        // With a key event, IME done or an Enter key-down applies the filter; without one, only
        // IME next does. Both hide the keyboard first.
        filterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean doit = false;
                if (keyEvent != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                        doit = true;
                    }
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    doit = true;
                }
                if (doit) {
                    AppUtils.hideKeyboard(activity);
                    applyFilter();
                    return true;
                }
                return false;
            }
        });
        // On finger-up with non-blank text, an x position inside the left drawable's width counts
        // as a tap on the close icon and resets the filter; other touches are left to the
        // EditText.
        filterEditText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    String s = filterEditText.getText().toString();
                    // a tap on the left drawable clears the filter
                    if (!Strings.isBlank(s) && e.getX() <= filterEditText.getCompoundDrawables()[0].getBounds().width()) {
                        // reset filter
                        resetFilter();
                        return true; // consume touch event
                    }
                }
                return false;
            }
        });
        filterEditText.clearFocus();
    }

    /**
     * Shows "[ count / size ]" for the selection, or hides the view when nothing is selected.
     * Plain files add their length. Example: two files of 1000 and 500 bytes give count 2 and 1500
     * bytes for formatSize.
     */
    private void updateSelectionInfo() {
        List<File> files = adapter.getSelectedFiles();

        int nf = files.size();
        if (nf > 0) {
            double total = 0;
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // For a selected folder, it sums the plain files in each directory that
                // listDirectories returns and skips subfolder entries, so nested files count
                // through their own directory.
                if (f.isDirectory()) {
                    List<File> dirs = FileTypes.listDirectories(f, new StringBuilder(0), true, false);
                    for (int j = 0; j < dirs.size(); j++) {
                        File d = dirs.get(j);
                        File[] fs = d.listFiles();
                        if (fs != null) {
                            for (int k = 0; k < fs.length; k++) {
                                if (!fs[k].isDirectory()) {
                                    total += (double) fs[k].length();
                                }
                            }
                        }
                    }
                } else {
                    total += (double) f.length();
                }
            }
            selectionInfoView.setText("[ "+nf+ " / "+ FileTypes.formatSize(total)+" ]");
            selectionInfoView.setVisibility(View.VISIBLE);
        } else {
            selectionInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title and restores the category's view and sort mode. A stored 0 counts as unset
     * and falls back to the category's default. Photo and video default to big grid (3) and time
     * order (4). Music, documents and downloads default to list (1) and time (4). Apps default to
     * grid (2) and name order (1).
     */
    private void applyPreferences() {
        TextView ttl = activity.findViewById(ResourceUtils.getViewId("toolbarTitle", activity));
        Preference p = SettingsManager2.getInstance().getPreference();
        if ("photo".equals(type)) {
            ttl.setText(ResourceUtils.getString("photos_title", activity));
            viewType = p.getViewTypePhoto() != 0 ? p.getViewTypePhoto() : 3;
            sortOrder = p.getOrderTypePhoto() != 0 ? p.getOrderTypePhoto() : 4;
            // Extension lists start and end with a comma; retrieveAllFiles passes them to
            // FileTypes.findFiles unchanged.
            extensions = ",jpg,jpeg,gif,bmp,tif,tiff,png,jpe,bm,ras,rast,fif,flo,turbot,g3,ief,iefs,jfif,jfif-tbnl,jpe,jut,nap,naplps,pic,pict,jfif,x-png,mcf,dwg,dxf,svf,fpx,fpx,rf,rp,wbmp,xif,ras,dwg,dxf,svf,ico,art,jps,nif,niff,pcx,pct,pnm,pbm,pgm,pgm,ppm,qif,qti,qtif,rgb,tif,tiff,bmp,xbm,xbm,pm,xpm,xwd,xwd,xbm,xpm,";
        } else if ("music".equals(type)) {
            ttl.setText(ResourceUtils.getString("music_title", activity));
            viewType = p.getViewTypeAudio() != 0 ? p.getViewTypeAudio() : 1;
            sortOrder = p.getOrderTypeAudio() != 0 ? p.getOrderTypeAudio() : 4;
            extensions = ",mp3,wav,aiff,aif,aifc,ogg,au,snd,it,funk,my,pfunk,pfunk,rmi,kar,mid,midi,mod,m2a,mp2,mpa,mpg,mpga,la,lma,s3m,tsi,tsp,qcp,voc,vox,snd,aif,aifc,aiff,au,gsd,gsm,jam,lam,mid,midi,mid,midi,mod,mp2,m3u,la,lma,ra,ram,rm,rmm,rmp,ra,rmp,rpm,sid,ra,vqf,vqe,vql,mjf,voc,xm,";
        } else if ("video".equals(type)) {
            ttl.setText(ResourceUtils.getString("videos_title", activity));
            viewType = p.getViewTypeVideo() != 0 ? p.getViewTypeVideo() : 3;
            sortOrder = p.getOrderTypeVideo() != 0 ? p.getOrderTypeVideo() : 4;
            extensions = ",mkv,mpeg,mpg,mp4,avi,asf,mov,qt,flv,swf,afl,avs,dl,fli,gl,m1v,m2v,mpa,mpe,moov,vdo,viv,vivo,rv,viv,vivo,vos,xdr,xsr,fmf,dl,dif,dv,fli,gl,isu,mjpg,asx,asx,avi,qtc,scm,movie,mv,";
        } else if ("document".equals(type)) {
            ttl.setText(ResourceUtils.getString("documents_title", activity));
            viewType = p.getViewTypeDocument() != 0 ? p.getViewTypeDocument() : 1;
            sortOrder = p.getOrderTypeDocument() != 0 ? p.getOrderTypeDocument() : 4;
            extensions = ",pdf,odp,pps,ppt,pptx,ods,xls,xlsx,doc,docx,odt,rtf,txt,";
        } else if ("downloads".equals(type)) {
            ttl.setText(ResourceUtils.getString("file_browser_downloads_folder_title", activity));
            viewType = p.getViewTypeDownload() != 0 ? p.getViewTypeDownload() : 1;
            sortOrder = p.getOrderTypeDownload() != 0 ? p.getOrderTypeDownload() : 4;
        } else if ("apps".equals(type)) {
            ttl.setText(ResourceUtils.getString("file_browser_installed_apps_title", activity));
            viewType = p.getViewTypeApk() != 0 ? p.getViewTypeApk() : 2;
            sortOrder = p.getOrderTypeApk() != 0 ? p.getOrderTypeApk() : 1;
        }
    }

    /**
     * Acts only when exactly one path is selected; with none or several, nothing happens.
     */
    private void shareFiles(boolean alwaysAsk) {
        List<String> uri = adapter.getSelectedPaths();
        if (uri != null && uri.size() == 1) {
            AppUtils.shareFile(uri.get(0), ResourceUtils.getString("app_name", activity), Intent.ACTION_SEND, activity, alwaysAsk);
        }
    }

    /**
     * Rebuilds the adapter for the current viewType and starts a fresh load for the category. The
     * previous adapter's selection is read before the adapter is replaced and put back afterwards,
     * so a view-mode switch keeps the chosen files. It shows the filtered list when one exists.
     */
    private void setupRecyclerView() {
        List<File> display = filteredFiles != null ? filteredFiles : files;
        LinkedHashMap<String, File> oldSelectedFiles = adapter != null ? adapter.getFilteredSelectedFiles() : null;
        View imagePreviewContainer = activity.findViewById(ResourceUtils.getViewId("imagePreviewContainer", activity));
        View videoContainer = activity.findViewById(ResourceUtils.getViewId("videoContainer", activity));
        final VideoView videoView = activity.findViewById(ResourceUtils.getViewId("video", activity));
        videoView.setVisibility(View.GONE);
        // Stops any playing preview left over from a previous mode before the containers are
        // reconfigured.
        videoView.stopPlayback();
        // A touch-down toggles play and pause; returning true consumes every touch on the video.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!videoView.isPlaying()) {
                        videoView.start();
                    } else {
                        videoView.pause();
                    }
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                // When the video finishes, it moves back to 1 ms instead of staying at the end, so
                // the next tap plays it from the start.
                videoView.seekTo(1);
            }
        });
        adapter = new FileListAdapter(display, viewType, host);
        adapter.setFilter(filterText);
        adapter.setRootMode(true);
        adapter.setSelectionDisabled(true);
        recyclerView = activity.findViewById(ResourceUtils.getViewId("fileBrowserFilesListRecycler", activity));
        if (viewType == 2  || viewType == 3) {
            imagePreviewContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
            // Grid columns: 4 in portrait and 6 in landscape; big grid uses one fewer, 3 or 5.
            int columns = UiUtils.isLandscape(activity) ? 6 : 4;
            if (viewType == 3) {
                columns--;
            }
            recyclerView.setLayoutManager(new GridLayoutManager(activity, columns));
        } else if (viewType == 4) {
            if ("photo".equals(type)) {
                imagePreviewContainer.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.GONE);
            } else {
                imagePreviewContainer.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
            }
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(linearLayoutManager);
        } else {
            imagePreviewContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        recyclerView.setAdapter(adapter);
        if ("downloads".equals(type)) {
            retrieveDownloads();
        } else if ("apps".equals(type)) {
            retrieveApps();
        } else {
            // The storage wait and scan run off the UI thread, one rebuild's at a time;
            // retrieveAllFiles posts what it shows.
            new Thread(new Runnable() {
                public void run() {
                    synchronized (FileBrowserPresenter.this) {
                        retrieveAllFiles();
                    }
                }
            }).start();
        }
        // Restored after the new adapter is set; the scans refill the list later, and the
        // selection map is keyed by name.
        if (oldSelectedFiles != null && !oldSelectedFiles.isEmpty()) {
            adapter.setSelectedFiles(oldSelectedFiles);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the count and size for the given list; an empty list hides the size instead of
     * showing zero.
     */
    private void updateCounts(List<File> disp) {
        fileCountView.setText(disp.size()+" "+ResourceUtils.getString("file_browser_files", activity));
        if (disp.size() == 0) {
            sizeView.setVisibility(View.GONE);
        } else {
            sizeView.setVisibility(View.VISIBLE);
            sizeView.setText(FileTypes.formatSize(FileTypes.getTotalSize(disp)));
        }
    }

    /**
     * Posted so it can be called from worker threads; it is undone by updateToolbar, which hides
     * the bar again.
     */
    private void showLoading() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loadingProgressBar.setVisibility(View.VISIBLE);
                toolbarLineContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Holds the adapter's lock while checking and clearing, so the test and the clear see the same
     * selection. It returns true only when something was selected, which lets onBackPressed use
     * one back press to clear the selection.
     */
    private boolean clearSelection() {
        boolean res = false;
        if (adapter != null) {
            synchronized (adapter.lock) {
                if (adapter.getFilteredSelectedFiles().size() > 0) {
                    adapter.clearSelectionAndRefresh();
                    onStateChanged(false);
                    onCancel();
                    res = true;
                    onRefresh();
                }
            }
        }
        return res;
    }

    /**
     * Receives resource entry names from bindClick; v is looked up by id when a caller passes
     * null. The four view-mode ids fall through to the rebuild and save at the end; every other id
     * returns early. Unknown ids do nothing.
     */
    public void onActionClick(View v, String id) {
        if (v == null) {
            v = activity.findViewById(ResourceUtils.getViewId(id, activity));
        }
        if ("action_files_back".equals(id)) {
            activity.finish();
        } else if ("action_files_drawer".equals(id)) {
            if (drawer != null) {
                drawer.openFilesDrawer();
            }
        } else {
            if ("actionGridView".equals(id)) {
                viewType = 2;
            } else if ("actionGridBigView".equals(id)) {
                viewType = 3;
            } else if ("actionListView".equals(id)) {
                viewType = 1;
            } else if ("actionGridPreviewView".equals(id)) {
                viewType = 4;
            } else if ("actionSelectAll".equals(id)) {
                // Select all only shows the send button and the selection summary; the list is not
                // rebuilt.
                adapter.selectAllFiles();
                onConfirm();
                updateSelectionInfo();
                return;
            } else if ("actionSendFiles".equals(id)) {
                // With no target device, the selection goes to ShareListenerActivity. With a
                // device, it is broadcast to the online devices that ShareController returns for
                // that id. If none are online, a toast says so and the app share is used instead.
                List<String> sharedFiles = adapter.getSelectedUris();
                if (Strings.isBlank(deviceId)) {
                    shareWithApp(sharedFiles);
                } else {
                    List<String> devices = ShareController.getOnlineDeviceIds(deviceId);
                    if (devices.size() != 0) {
                        ShareController.sendFilesViaBroadcast(devices, sharedFiles, activity);
                    } else {
                        // share with other apps
                        ToastUtils.showLongToast(ResourceUtils.getString("share_listener_no_suitable_device_found", activity), activity);
                        shareWithApp(sharedFiles);
                    }
                }
                // The selection is cleared after sending, and the screen closes unless DeviceUtils
                // asks to keep it open.
                clearSelection();
                if (DeviceUtils.keepOpenAfterSend() == false) {
                    finishActivity();
                }
                return;
            } else if ("actionShareFiles".equals(id)) {
                shareFiles(false);
                return;
            } else if ("actionNameOrder".equals(id)) {
                // Name sort toggles 1 and 2; from a time order it starts at 1. Date sort toggles 4
                // and 3; from a name order it starts at 4. Each change updates the icons, re-sorts
                // the shown list and saves the choice.
                sortOrder = sortOrder == 1 ? 2 : 1;
                updateToolbar();
                sortFiles();
                saveOrderType();
                return;
            } else if ("actionDateOrder".equals(id)) {
                sortOrder = sortOrder == 4 ? 3 : 4;
                updateToolbar();
                sortFiles();
                saveOrderType();
                return;
            } else if ("action_browse_photos".equals(id)) {
                openBrowser("photo");
                return;
            } else if ("action_browse_music".equals(id)) {
                openBrowser("music");
                return;
            } else if ("action_browse_videos".equals(id)) {
                openBrowser("video");
                return;
            } else if ("action_browse_documents".equals(id)) {
                openBrowser("document");
                return;
            } else if ("action_browse_downloads".equals(id)) {
                openBrowser("downloads");
                return;
            } else if ("action_browse_apks".equals(id)) {
                openBrowser("apps");
                return;
            } else if ("action_file_browse".equals(id)) {
                // Closes the drawer before opening the folder browser on top of this screen.
                drawer.closeFilesDrawer();
                Intent i = new Intent(activity, FileBrowserActivity.class);
                activity.startActivity(i);
                return;
            } else if ("filterSearch".equals(id)) {
                // Applies the typed filter from the search icon, the same way the keyboard action
                // does.
                applyFilter();
                AppUtils.hideKeyboard(activity);
                return;
            } else {
                return;
            }
            // Only reached by the view-mode ids: the list is rebuilt in the new mode, then the
            // mode is saved for this category.
            setupRecyclerView();
            saveViewType();
        }
    }

    public void finishActivity() {
        activity.finish();
    }

    /**
     * Hides the send button whatever value the flag has.
     */
    @Override
    public void onStateChanged(boolean enable) {
        sendFilesButton.setVisibility(View.GONE);
    }

    /**
     * Keeps the activity, which must also be an ActivityHolder, then posts the startup steps to
     * the UI thread. readIntent must come first because setupContent reads type and directOpen.
     * findViews must come after setupContent because it searches the layout that setupContent set.
     */
    public void init(Activity a) {
        activity = a;
        host = (ActivityHolder) a;
        new Thread(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        readIntent();
                        setupContent();
                        findViews();
                        loadFiles(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the share button; clearSelection calls it after emptying the selection.
     */
    @Override
    public void onCancel() {
        shareFilesButton.setVisibility(View.GONE);
    }

    /**
     * Shows the send button; it is called when a selection exists after a filter change or select
     * all.
     */
    @Override
    public void onConfirm() {
        sendFilesButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemSelected(String path, boolean select) {

    }

    /**
     * Handles back in priority order: close an open drawer, then clear a non-blank filter, then
     * clear a selection. It returns false only when none of these applied, leaving the default
     * back action to the caller.
     */
    public boolean onBackPressed(int keyCode, KeyEvent event) {
        if (drawer != null  && drawer.isFilesDrawerOpen()) {
            drawer.closeFilesDrawer();
            return true;
        }
        String s = filterEditText.getText().toString();
        if (!Strings.isBlank(s)) {
            resetFilter();
            return true;
        }
        if (clearSelection()) {
            return true;
        }
        return false;
    }

    /**
     * Any refresh recomputes the selection count and size shown in the toolbar.
     */
    @Override
    public void onRefresh() {
        updateSelectionInfo();
    }

    @Override
    public void onClose() {

    }

    /**
     * The share button appears only when there is no target device, since with a device selections
     * go out through send.
     */
    @Override
    public void onOpen() {
        if (Strings.isBlank(deviceId)) {
            shareFilesButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A forced reload refreshes FileTypes first and then stops if files are already loaded; a
     * normal load always continues. Two worker threads post UI work. The first restores
     * preferences and shows the receiver name. The second waits 200 ms, so the preference post
     * normally runs before setupRecyclerView reads viewType, sortOrder and extensions.
     */
    void loadFiles(boolean forceReload) {
        if (forceReload) {
            FileTypes.refresh(activity.getApplicationContext());
        }
        // on a forced reload nothing more is done when files are already loaded
        if (forceReload) {
            if (files != null && files.size() != 0) {
                return;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showLoading();
                        applyPreferences();
                        // The receiver row is shown only when the intent named a target device.
                        if (deviceId != null) {
                            activity.findViewById(ResourceUtils.getViewId("receiverNameContainer", activity)).setVisibility(View.VISIBLE);
                            receiverNameView = activity.findViewById(ResourceUtils.getViewId("receiverName", activity));
                            receiverNameView.setText(deviceName);
                        }
                    }
                });
            }
        }).start();
        final FileBrowserPresenter presenter = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (Throwable e) {
                    // silent
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        setupRecyclerView();
                        // The drawer exists only in the full layout, and its views are wired to
                        // this presenter after the list is set up.
                        if (drawer != null) {
                            drawer.setupViews((FilesActivity)activity, presenter);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Null views are skipped, so buttons missing from the content-only layout are harmless. A
     * click passes the view's resource entry name as the action id. Any throwable from the action
     * is logged, so a failed action does not end the click handling.
     */
    public void bindClick(View mb) {
        if (mb != null) {
            mb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onActionClick(v, v.getResources().getResourceEntryName(v.getId()));
                    } catch (Throwable e) {
                        Logger.error(tag, "setOnButtonClick", e);
                    }
                }
            });
        }
    }

}
