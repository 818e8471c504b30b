package net.telrovex.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.telrovex.theme.ThemeUtils;

/**
 * File or folder picker shown as a dialog. The list holds ".." (when there is a parent), the
 * folders and, unless only folders are listed, the files of the current folder. Tapping a folder
 * opens it. When a folder is the target, OK picks the folder shown; otherwise tapping a file picks
 * it. Cancel, or closing the dialog, reports null.
 */
public final class FileSelector {

    private static final String PARENT = "..";

    /**
     * Told once per dialog: the chosen file or folder, or null when nothing was chosen.
     */
    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }

    private final Activity activity;
    private final boolean cancelable;
    private final boolean directoryIsTarget;
    private final boolean filterDirs;
    private File currentDir;
    private OnFileSelectedListener listener;
    private AlertDialog dialog;
    private ArrayAdapter<String> adapter;
    private final List<String> names = new ArrayList<String>();
    private boolean reported;

    /**
     * @param start             the folder shown first (its parent when start is a file)
     * @param cancelable        whether the back key and a tap outside close the dialog
     * @param directoryIsTarget a folder is chosen (OK button) instead of a file
     * @param filterDirs        list folders only
     */
    public FileSelector(Activity activity, File start, boolean cancelable, boolean directoryIsTarget, boolean filterDirs) {
        this.activity = activity;
        this.cancelable = cancelable;
        this.directoryIsTarget = directoryIsTarget;
        this.filterDirs = filterDirs;
        currentDir = start != null && start.isFile() ? start.getParentFile() : start;
    }

    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                File chosen = PARENT.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
                if (chosen == null) {
                    return;
                }
                if (chosen.isDirectory()) {
                    currentDir = chosen;
                    refresh();
                } else if (!directoryIsTarget) {
                    report(chosen);
                    dialog.dismiss();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                .setTitle(currentDir.getAbsolutePath())
                .setView(listView)
                .setCancelable(cancelable)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        report(null);
                    }
                });
        if (directoryIsTarget) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    report(currentDir);
                }
            });
        }
        dialog = builder.create();
        // any way out of the dialog without a choice counts as no choice
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                report(null);
            }
        });
        refresh();
        dialog.show();
    }

    private void refresh() {
        names.clear();
        if (currentDir.getParentFile() != null) {
            names.add(PARENT);
        }
        File[] children = currentDir.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT)));
            for (File child : children) {
                if (child.isDirectory()) {
                    names.add(child.getName());
                }
            }
            if (!filterDirs) {
                for (File child : children) {
                    if (!child.isDirectory()) {
                        names.add(child.getName());
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        if (dialog != null) {
            dialog.setTitle(currentDir.getAbsolutePath());
        }
    }

    private void report(File file) {
        if (reported) {
            return;
        }
        reported = true;
        if (listener != null) {
            listener.onFileSelected(file);
        }
    }
}
