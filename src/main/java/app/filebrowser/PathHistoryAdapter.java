/*
 * Supplies a dropdown of visited paths from a list of File objects. The closed view shows only the
 * last path segment, while the dropdown rows show full absolute paths, and an entry with an empty
 * name appears as "/".
 */
package app.filebrowser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.ResourceUtils;
import app.util.Strings;

import java.io.File;
import java.util.List;

import net.telrovex.activity.FileBrowserActivity;

public final class PathHistoryAdapter extends ArrayAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<File> paths;

    public PathHistoryAdapter(List<File> paths, int layoutId,
            FileBrowserActivity activity) {
        // The same list backs both ArrayAdapter and the position lookups below, so changes to it
        // affect both.
        super(activity, layoutId, paths);
        this.activity = activity;
        this.paths = paths;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and only inflated when none is given.
        if (convertView == null)
            convertView = inflater.inflate(ResourceUtils.getLayoutId("file_browser_path_history_list_item", activity), parent, false);
        TextView nameView = convertView.findViewById(ResourceUtils.getViewId("name", convertView.getContext()));
        // A File for "/" has an empty name, so "/" is used. Every other entry shows its absolute
        // path instead of its name.
        String name = (String) Strings.firstNonEmpty(paths.get(position).getName(), "/");
        nameView.setText(name.equals("/") ? name : paths.get(position).getAbsolutePath());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(ResourceUtils.getLayoutId("file_browser_path_history_item", activity), parent, false);
        TextView nameView = convertView.findViewById(ResourceUtils.getViewId("name", convertView.getContext()));
        // The closed view shows only the last segment, or "/" for the root.
        nameView.setText((String) Strings.firstNonEmpty(paths.get(position).getName(), "/"));
        return convertView;
    }
}
