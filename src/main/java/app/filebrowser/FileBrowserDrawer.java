/*
 * Builds and controls the file browser's navigation drawer. init looks up the drawer views, wires
 * a RecyclerView to a FileDrawerAdapter over a list of string maps, then fills that list with
 * default entries. Each entry is a map with path, name, image, type and has_sub keys: folder
 * entries carry a path and no type, and library entries carry a type and no path. The public
 * photo, movie and picture directories are kept so their paths can be queried later. Opening,
 * closing and the open-state query go straight to the DrawerLayout.
 */
package app.filebrowser;

import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.files.ExternalStorage;
import app.files.FileTypes;
import app.ui.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.telrovex.activity.FileBrowserActivity;

public final class FileBrowserDrawer {

    private FileBrowserActivity activity;
    /**
     * Shared by reference with the adapter, so rows added here are the ones the adapter binds.
     */
    private List<HashMap<String, String>> entries;
    private DrawerLayout drawer;
    private View drawerView;
    private FileDrawerAdapter adapter;
    private RecyclerView recycler;

    private File photosDir;
    private File moviesDir;
    private File picturesDir;

    /**
     * Adds one drawer row unless it is filtered out, resolving the name key to a display string
     * through ResourceUtils. For example, a null file with type "photo" is kept with a null path,
     * while a DCIM folder with a null type is kept only if canRead returns true.
     */
    private void addEntry(File file, String type, String nameKey, String image, String hasSub) {
        HashMap<String, String> entry = new HashMap<String, String>();
        // entries without a file are shown when they have a type, entries with a file only when it is readable
        boolean present = (file == null && type != null);
        String path = null;
        if (file != null) {
            // When a file is given, readability alone decides presence, whatever the type, so an
            // unreadable disk or folder is dropped without notice.
            present = file.canRead();
            path = file.getAbsolutePath();
        }
        if (present) {
            entry.put("path", path);
            entry.put("name", ResourceUtils.getString(nameKey, activity));
            entry.put("image", image);
            entry.put("type", type);
            entry.put("has_sub", hasSub);
            entries.add(entry);
        }
    }

    /**
     * Each source sits in its own try block, so a throwing lookup skips only its own rows and the
     * rest are still added. The order of the calls here is the drawer's display order.
     */
    private void addDefaultEntries() {
        // Internal Storage
        try {
            addEntry(FileTypes.getInternalStorage(), "disk", "file_browser_internal_storage_title", "storage", "0");
        } catch (Throwable e) {
        }
        // External Storage
        try {
            addEntry(new File(ExternalStorage.getStorageRoot(activity)), "disk", "file_browser_external_storage_title", "sd_storage", "0");
        } catch (Throwable e) {
        }
        // Photos
        try {
            photosDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            addEntry(photosDir, null, "file_browser_photos_folder_title", "photo", "1");
            addEntry(null, "photo", "file_browser_photos_all_title", "photo_library", "1");
        } catch (Throwable e) {
        }
        // Movies
        try {
            moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            addEntry(moviesDir, null, "file_browser_movies_folder_title", "movie", "1");
            addEntry(null, "video", "file_browser_movies_all_title", "movie_library", "1");
        } catch (Throwable e) {
        }
        // Music
        try {
            addEntry(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), null, "file_browser_music_folder_title", "music", "1");
            addEntry(null, "music", "file_browser_music_all_title", "music_library", "1");
        } catch (Throwable e) {
        }
        // Pictures
        try {
            picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            addEntry(picturesDir, null, "file_browser_pictures_folder_title", "picture", "1");
        } catch (Throwable e) {
        }
        // Documents
        try {
            // DIRECTORY_DOCUMENTS exists only from API level 19, so the folder row is skipped on
            // older levels.
            if (Build.VERSION.SDK_INT >= 19)
                addEntry(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), null, "file_browser_documents_folder_title", "document", "1");
        } catch (Throwable e) {
        }
        // The all-documents library row has no file, so it is added on every API level.
        try {
            addEntry(null, "document", "file_browser_documents_all_title", "document_library", "1");
        } catch (Throwable e) {
        }
        // Downloads
        try {
            addEntry(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), null, "file_browser_downloads_folder_title", "download", "1");
        } catch (Throwable e) {
        }
        // Apps
        try {
            addEntry(null, "apps", "file_browser_installed_apps_title", "apps", "1");
        } catch (Throwable e) {
        }
    }

    /**
     * Returns an empty string when init has not run or the directory lookup threw before
     * assignment; the two path getters below behave the same way.
     */
    public String getMoviesPath() {
        if (moviesDir != null)
            return moviesDir.getAbsolutePath();
        else
            return "";
    }

    public String getPhotosPath() {
        if (photosDir != null)
            return photosDir.getAbsolutePath();
        else
            return "";
    }

    public String getPicturesPath() {
        if (picturesDir != null)
            return picturesDir.getAbsolutePath();
        else
            return "";
    }

    public void closeDrawer() {
        drawer.closeDrawer(drawerView);
    }

    /**
     * Must run before the other methods; only isDrawerOpen checks for a null drawer. The entries
     * list is created before the adapter that holds it, and the default entries are added after
     * the adapter is attached.
     */
    public void init(FileBrowserActivity host) {
        activity = host;
        drawer = (DrawerLayout) activity.findViewById(ResourceUtils.getViewId("fileBrowserDrawerLayout", activity));
        drawerView = activity.findViewById(ResourceUtils.getViewId("fileBrowserDrawer", activity));
        entries = new ArrayList<HashMap<String, String>>();
        adapter = new FileDrawerAdapter(entries, activity);
        recycler = (RecyclerView) activity.findViewById(ResourceUtils.getViewId("fileBrowserDrawerRecycler", activity));
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        addDefaultEntries();
    }

    public boolean isDrawerOpen() {
        if (drawer == null)
            return false;
        return drawer.isDrawerOpen(drawerView);
    }

    public void openDrawer() {
        drawer.openDrawer(drawerView);
    }

}
