/*
 * Runs the dialog's action: a directory target goes to the static applyToDirectory, otherwise the
 * listener's file list goes to applyToFiles; afterwards the clipboard is cleared and the view
 * refreshed.
 */
package app.filebrowser;

class FileActionRunnable implements Runnable {

    final FileActionListener listener;

    FileActionRunnable(FileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.file.isDirectory())
            FileUtils.applyToDirectory(listener.file);
        else
            listener.utils.applyToFiles(listener.files);
        listener.utils.clearClipboard();
        listener.utils.refresh();
    }

}
