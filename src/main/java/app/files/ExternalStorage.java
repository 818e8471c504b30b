/*
 * Finds a removable or secondary storage root and an app-specific files directory under it, and
 * manages the storage-access grant for that root. resolveStorage tries several sources in a fixed
 * order: app external dirs, environment variables, the platform external directory, the legacy app
 * dir, and then a scan of /storage. It rejects any candidate that is the device's own storage or
 * lists the same contents. The root and the directory are cached in static fields, and the
 * resolved flag keeps the search from repeating. getPersistedUri matches the saved document-tree
 * grants against that root.
 */
package app.files;

import androidx.documentfile.provider.DocumentFile;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import app.util.Logger;
import app.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ExternalStorage {

  private static final String TAG = "c.a.b.j";
  /**
   * The cached results are shared by all callers; null means no usable root or directory was
   * found.
   */
  private static String rootPath = null;
  private static File storageDir = null;
  /**
   * Set as soon as a resolution starts, so a search that finds nothing is not retried until
   * resetResolved is called.
   */
  private static boolean resolved = false;

  /**
   * Opens the system folder picker with request code 100; the result intent is what
   * persistTreeAccess expects.
   */
  public static void requestTreeAccess(Activity activity) {
    try {
      activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 100);
    } catch (Throwable throwable) {
      Logger.logException(TAG, "askPermission", throwable);
    }
  }

  private static boolean isAppStorageRoot(String absolutePath) {
    return absolutePath.equals(StubProvider.getRootDirectory().getAbsolutePath());
  }

  /**
   * Treats two locations as one storage when their joined listings are equal, such as an emulated
   * path and the path it mirrors.
   */
  private static boolean hasSameContents(File mountPoint) {
    String rootLine = Strings.join(StubProvider.getRootDirectory().list());
    String compareLine = Strings.join(mountPoint.list());
    return compareLine.equals(rootLine);
  }

  public static File getStorageDir(Context context) {
    if (storageDir == null && !resolved) {
      resolveStorage(context);
    }
    return storageDir;
  }

  public static String getStorageRoot(Context context) {
    if (rootPath == null && !resolved) {
      resolveStorage(context);
    }
    return rootPath;
  }

  /**
   * Scans the children of /storage and keeps the readable directories whose names lack "emul". It
   * returns the first of these that passes the same root and contents checks, or null if none
   * does.
   */
  private static String findSecondaryStorage() {
    File mounts = new File("/storage");
    if (mounts.isDirectory() && mounts.canRead()) {
      File[] files = mounts.listFiles();
      List<File> results = new ArrayList<>();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file != null && file.isDirectory() && file.canRead() && !file.getName().contains("emul")) {
          results.add(file);
        }
      }
      if (results.size() > 0) {
        for (int i = 0; i < results.size(); i++) {
          File file = results.get(i);
          // skip mounts that are the device's own storage or list the same contents
          if (!isAppStorageRoot(file.getAbsolutePath()) && !hasSameContents(file))
            return results.get(i).getAbsolutePath();
        }
      }
    }
    return null;
  }

  public static Uri getPersistedUri(Context context) {
    Uri uri = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();
        String storageRoot = getStorageRoot(context);
        if (persistedUriPermissions != null) {
          for (int i = 0; i < persistedUriPermissions.size(); i++) {
            Uri permissionUri = persistedUriPermissions.get(i).getUri();
            DocumentFile info = DocumentFile.fromTreeUri(context, permissionUri);
            // Returns the first persisted grant whose document name ends the storage root. Any
            // failure, including a null root, is logged and yields null.
            if (storageRoot.endsWith(info.getName())) {
              return permissionUri;
            }
          }
          return uri;
        }
      }
    } catch (Throwable current) {
      Logger.logException(TAG, "getUriFromPermission", current);
    }
    return uri;
  }

  /**
   * Cuts an app-specific path back to its volume root, for example
   * "/storage/ABCD-1234/Android/data/pkg/files" becomes "/storage/ABCD-1234"; a path without the
   * marker is returned unchanged.
   */
  private static String stripAppPath(String path) {
    int pos = path.indexOf("/Android/data/");
    if (pos != -1) {
      path = path.substring(0, pos);
    }
    return path;
  }

  /**
   * Clears only the flag, so getStorageDir re-resolves while storageDir is null, but
   * getStorageRoot does not once rootPath is set.
   */
  public static void resetResolved() {
    resolved = false;
  }

  /**
   * Takes read and write grants on the picked tree so that they survive restarts and appear in
   * getPersistedUri.
   */
  public static void persistTreeAccess(Intent resultIntent, Activity activity) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        Uri treeUri = resultIntent.getData();
        activity.getContentResolver().takePersistableUriPermission(treeUri, flags);
      }
    } catch (Throwable current) {
      Logger.logException(TAG, "askPermission", current);
    }
  }

  /**
   * Synchronized so that concurrent first calls do not race on the static fields. Once rootPath is
   * set, every search step is skipped and only storageDir is rebuilt.
   */
  private static synchronized void resolveStorage(Context context) {
    try {

      resolved = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && rootPath == null) {
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        if (externalFilesDirs != null) {
          for (File file : externalFilesDirs) {
            if (file == null) continue;
            String path = file.getAbsolutePath();
            if (!Strings.isBlank(path) && !path.contains("emul")) {
              path = stripAppPath(path);
              if (!isAppStorageRoot(path) && !hasSameContents(new File(path))) {
                rootPath = path;
                break;
              }
            }
          }
        }
      }

      if (rootPath == null) {
        String environment = System.getenv("EXTERNAL_STORAGE");
        String secondaries = System.getenv("SECONDARY_STORAGE");
        if (environment != null) environment = stripAppPath(environment);
        if (!Strings.isBlank(environment) && !environment.contains("emul") && !isAppStorageRoot(environment) && !hasSameContents(new File(environment))) {
          rootPath = environment;
        } else if (!Strings.isBlank(secondaries)) {
          // SECONDARY_STORAGE may hold several paths separated by colons; the first existing
          // directory that passes the checks wins.
          for (final String secondary : secondaries.split(":")) {
            if (!Strings.isBlank(secondary) && !secondary.contains("emul") && new File(secondary).isDirectory()) {
              String compare = stripAppPath(secondary);
              if (!isAppStorageRoot(compare) && !hasSameContents(new File(compare))) {
                rootPath = compare;
                break;
              }
            }
          }
        }
      }

      if (rootPath == null) {
        File environment = Environment.getExternalStorageDirectory();
        if (environment != null) {
          String path = environment.getAbsolutePath();
          if (!Strings.isBlank(path) && !path.contains("emul")) {
            path = stripAppPath(path);
            if (!isAppStorageRoot(path) && !hasSameContents(new File(path))) {
              rootPath = path;
            }
          }
        }
      }

      if (rootPath == null) {
        File legacy = context.getExternalFilesDir(null);
        if (legacy != null) {
          String environmentDirectory = legacy.getAbsolutePath();
          if (!Strings.isBlank(environmentDirectory) && !environmentDirectory.contains("emul")) {
            environmentDirectory = stripAppPath(environmentDirectory);
            if (!isAppStorageRoot(environmentDirectory) && !hasSameContents(new File(environmentDirectory))) {
              rootPath = environmentDirectory;
            }
          }
        }
      }

      if (rootPath == null) {
        String secondary = findSecondaryStorage();
        if (secondary != null) {
          rootPath = secondary;
        }
      }
      if (rootPath != null) {
        // Gives rootPath + "/Android/data/" + package + "/files", the app's own folder on that
        // volume.
        String maybeStorage = rootPath + "/Android/data/" + context.getPackageName() + "/files";
        storageDir = new File(maybeStorage);
        if (storageDir != null) {
          // mkdirs may fail without throwing, so existence is checked again and storageDir stays
          // null if the folder is missing.
          storageDir.mkdirs();
          storageDir = new File(maybeStorage);
          if (storageDir == null || !storageDir.exists()) {
            storageDir = null;
          }
        }
      }
    } catch (Throwable current) {
      Logger.logException(TAG, "setAppSdcardPath", current);
    }

  }
}
