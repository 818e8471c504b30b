package app.files;

import android.os.Environment;

import java.io.File;

/**
 * The storage places that BinaryFileWriter and ExternalStorage start from.
 */
public final class StubProvider {

    private StubProvider() {
    }

    /** The primary shared storage that other roots are compared with. */
    public static File getRootDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /** The given folder as a path that ends with the separator, ready for a file name. */
    public static String getDirectoryPath(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
