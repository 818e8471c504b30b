/*
 * Dialog click listener that holds a FileUtils, a target file and a file list, and posts a
 * FileActionRunnable on the activity's UI thread when clicked.
 */
package app.filebrowser;

import android.content.DialogInterface;

import java.io.File;
import java.util.List;

class FileActionListener implements DialogInterface.OnClickListener {

    final FileUtils utils;
    final File file;
    final List files;

    FileActionListener(FileUtils utils, File file, List files) {
        this.utils = utils;
        this.file = file;
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is not read, so every button of the dialog runs the same action.
        utils.activity.runOnUiThread(new FileActionRunnable(this));
    }

}
