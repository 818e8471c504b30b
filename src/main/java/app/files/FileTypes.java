package app.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.util.Logger;

/**
 * File kinds, sizes, listings and sorting for the file screens and transfers. init reads the
 * storage roots on its own thread; until then getStorageFiles gives null.
 */
public final class FileTypes {

    private static final String TAG = "FileTypes";
    private static final String IMAGES = ",jpg,jpeg,gif,bmp,png,webp,heic,heif,";
    private static final String VIDEOS = ",mp4,mkv,avi,mov,3gp,webm,mpeg,mpg,flv,wmv,m4v,";

    private static volatile List<File> storageFiles;
    private static volatile List<File> externalFiles;

    private FileTypes() {
    }

    public static void init(Context context) {
        refresh(context);
    }

    /** Reads the storage roots again, on a thread of its own. */
    public static void refresh(final Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<File> storage = new ArrayList<File>();
                    storage.add(getInternalStorage());
                    List<File> external = new ArrayList<File>();
                    String root = ExternalStorage.getStorageRoot(appContext);
                    if (root != null && !new File(root).equals(getInternalStorage())) {
                        external.add(new File(root));
                    }
                    externalFiles = external;
                    storageFiles = storage;
                } catch (Throwable t) {
                    Logger.error(TAG, "refresh", t);
                }
            }
        }).start();
    }

    public static List<File> getStorageFiles() {
        return storageFiles;
    }

    public static List<File> getExternalFiles() {
        return externalFiles;
    }

    public static File getInternalStorage() {
        return Environment.getExternalStorageDirectory();
    }

    /** Where a received stream without a file of its own is put. */
    public static File getDefaultDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String formatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + " " + units[0] : String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    public static String getExtension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getMimeType(String name) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(name));
    }

    public static String getMimeType(File file) {
        return getMimeType(file.getName());
    }

    public static String getMimeType(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        return type != null ? type : getMimeType(String.valueOf(uri.getLastPathSegment()));
    }

    /** The file behind a file: uri, or null for any other uri. */
    public static File getFileFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            return file.exists() ? file : null;
        }
        return null;
    }

    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Throwable t) {
            Logger.warn(TAG, "getFileName", t);
        }
        return uri.getLastPathSegment();
    }

    public static boolean isImageFile(String name) {
        return IMAGES.contains("," + getExtension(name) + ",");
    }

    public static boolean isVideoFile(String name) {
        return VIDEOS.contains("," + getExtension(name) + ",");
    }

    public static boolean isPreviewable(String name) {
        return isImageFile(name) || isVideoFile(name);
    }

    /**
     * Every file below dir whose extension is in the comma-framed list (",jpg,png,"): "files" holds
     * the list, "size" their total size as a Double.
     */
    public static HashMap<String, Object> findFiles(File dir, String extensions, boolean includeHidden, boolean recursive) {
        List<File> found = new ArrayList<File>();
        double size = 0;
        for (File file : listDirectories(dir, new StringBuilder(0), recursive, includeHidden)) {
            File[] children = file.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isFile() && (includeHidden || !child.isHidden())
                        && extensions.contains("," + getExtension(child.getName()) + ",")) {
                    found.add(child);
                    size += child.length();
                }
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("files", found);
        result.put("size", size);
        return result;
    }

    /**
     * dir and the folders below it (below it only with recursive); the paths are added to the
     * given builder, one a line.
     */
    public static List<File> listDirectories(File dir, StringBuilder paths, boolean recursive, boolean includeHidden) {
        List<File> dirs = new ArrayList<File>();
        List<File> pending = new ArrayList<File>();
        pending.add(dir);
        while (!pending.isEmpty()) {
            File current = pending.remove(pending.size() - 1);
            dirs.add(current);
            paths.append(current.getAbsolutePath()).append('\n');
            File[] children = current.listFiles();
            if (children == null || (!recursive && current != dir)) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory() && (includeHidden || !child.isHidden()) && (recursive || current == dir)) {
                    if (recursive) {
                        pending.add(child);
                    } else {
                        dirs.add(child);
                    }
                }
            }
        }
        return dirs;
    }

    /** Adds every file below path to found and every folder to allPaths. */
    public static void collectFiles(String path, List<File> found, List<File> allPaths) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                allPaths.add(child);
                collectFiles(child.getAbsolutePath(), found, allPaths);
            } else {
                found.add(child);
            }
        }
    }

    /**
     * Every file below dir, as far as the listing gets within timeout milliseconds of start. The
     * set may be changed while it is walked.
     */
    public static Collection<File> listFiles(File dir, Date start, long timeout) {
        Set<File> files = ConcurrentHashMap.newKeySet();
        List<File> pending = new ArrayList<File>();
        pending.add(dir);
        while (!pending.isEmpty() && System.currentTimeMillis() - start.getTime() <= timeout) {
            File[] children = pending.remove(pending.size() - 1).listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    pending.add(child);
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    public static double totalSize(Collection<File> files) {
        double total = 0;
        for (File file : files) {
            total += file.length();
        }
        return total;
    }

    public static double getTotalSize(List<File> files) {
        return totalSize(files);
    }

    /** Order 1: name A to Z, 2: name Z to A, 3: oldest first, 4: newest first. */
    public static void sortFiles(List<File> files, int order) {
        sortFiles(files, order, false);
    }

    /** As sortFiles; with byTag, names are the tags of TaggedFiles. */
    public static void sortFiles(List<File> files, int order, boolean byTag) {
        if (order == 3 || order == 4) {
            ModifiedTimeComparator comparator = new ModifiedTimeComparator();
            comparator.ascending = order == 3;
            Collections.sort(files, comparator);
        } else if (byTag && !files.isEmpty() && files.get(0) instanceof TaggedFile) {
            TagComparator comparator = new TagComparator();
            Collections.sort(files, comparator);
            if (order == 2) {
                Collections.reverse(files);
            }
        } else {
            FileNameComparator comparator = new FileNameComparator();
            Collections.sort(files, comparator);
            if (order == 2) {
                Collections.reverse(files);
            }
        }
    }

    public static void sortTaggedFiles(List<File> files, int order, boolean byTag) {
        sortFiles(files, order, byTag);
    }
}
