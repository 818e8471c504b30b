package app.files;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import app.util.Logger;

/**
 * Saves and loads a serialisable container by name in the app's private files (a sub folder of
 * them when one is given). load gives null when nothing was saved under the name.
 */
public final class ContainerStorage {

    private static final String TAG = "ContainerStorage";

    private ContainerStorage() {
    }

    private static File file(String name, String folder, Context context) {
        File dir = folder == null ? context.getFilesDir() : new File(context.getFilesDir(), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    public static synchronized boolean save(Object container, String name, String folder, Context context) {
        File target = file(name, folder, context);
        File temp = new File(target.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject((Serializable) container);
        } catch (Throwable t) {
            Logger.error(TAG, "save", name, t);
            temp.delete();
            return false;
        }
        return temp.renameTo(target);
    }

    public static synchronized Object load(String name, String folder, Context context) {
        File source = file(name, folder, context);
        if (!source.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(source))) {
            return in.readObject();
        } catch (Throwable t) {
            Logger.error(TAG, "load", name, t);
            return null;
        }
    }

    public static boolean write(Object container, String name, String folder, Context context) {
        return save(container, name, folder, context);
    }

    public static Object read(String name, String folder, Context context) {
        return load(name, folder, context);
    }
}
