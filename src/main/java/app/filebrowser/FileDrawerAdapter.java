/*
 * Binds the drawer's entry maps to rows and turns a tap on a row into navigation in the file
 * browser. onBindViewHolder copies each map's path and type into the row holder, sets the icon and
 * name, shows free and total space for disk rows, and shows a separator for rows whose has_sub is
 * absent or "0". The click listener set in the holder reads those holder fields at tap time, gets
 * the FileUtils and drawer from the activity's file browser, navigates, then closes the drawer.
 */
package app.filebrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.files.FileTypes;
import app.ui.ResourceUtils;
import app.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import net.telrovex.activity.FileBrowserActivity;

public final class FileDrawerAdapter extends RecyclerView.Adapter<FileDrawerAdapter.FileRowHolder> {

    private final String LOG_TAG = FileDrawerAdapter.class.getName();

    private FileBrowserActivity activity;
    /**
     * The same list instance the drawer fills; the adapter only reads it.
     */
    private List<HashMap<String, String>> items;

    public FileDrawerAdapter(List<HashMap<String, String>> items, FileBrowserActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public FileRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("file_browser_drawer_row", activity), parent, false);
        FileRowHolder rowHolder = new FileRowHolder(view, activity);
        return rowHolder;
    }

    @Override
    public void onBindViewHolder(FileRowHolder rowHolder, int position) {
        // Any failure while binding is logged and leaves the row partly filled instead of crashing
        // the list.
        try {
            HashMap<String, String> item = items.get(position);
            String path = item.get("path");
            // Also reset to null, because a recycled holder would otherwise keep the previous
            // row's file and a tap could open it.
            if (path != null)
                rowHolder.file = new File(path);
            else
                rowHolder.file = null;
            String image = item.get("image");
            if (image != null)
                rowHolder.icon.setImageDrawable(activity.getResources().getDrawable(ResourceUtils.getDrawableId(image, activity)));
            else
                rowHolder.icon.setImageDrawable(activity.getResources().getDrawable(ResourceUtils.getDrawableId("file_browser_empty_sub", activity)));

            rowHolder.nameView.setText(item.get("name"));

            rowHolder.type = item.get("type");
            // The percent uses integer arithmetic on byte counts and is truncated: 30 GB free of
            // 120 GB gives (30 × 100) / 120 = 25, shown as "(25%)". A zero total shows nothing
            // instead of dividing by zero.
            if (rowHolder.type != null && "disk".equals(rowHolder.type)) {
                File diskFile = new File(path);
                rowHolder.spaceFreeView.setText(FileTypes.formatSize(diskFile.getFreeSpace()));
                rowHolder.spaceTotalView.setText(FileTypes.formatSize(diskFile.getTotalSpace()));
                if (diskFile.getTotalSpace() != 0)
                    rowHolder.spacePercentView.setText("(" + ((diskFile.getFreeSpace() * 100) / diskFile.getTotalSpace()) + "%)");
                else
                    rowHolder.spacePercentView.setText("");
                rowHolder.sizeContainer.setVisibility(View.VISIBLE);
            } else {
                rowHolder.sizeContainer.setVisibility(View.GONE);
            }

            String hasSub = item.get("has_sub");
            // Disk rows are added with "0" and the other defaults with "1", so the separator
            // appears under the storage rows only.
            if (hasSub == null || "0".equals(hasSub))
                rowHolder.bottomLine.setVisibility(View.VISIBLE);
            else
                rowHolder.bottomLine.setVisibility(View.GONE);
        } catch (Throwable e) {
            Logger.e(LOG_TAG, "onBindViewHolder", activity, e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class FileRowHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView nameView;
        View sizeContainer;
        TextView spaceFreeView;
        TextView spaceTotalView;
        TextView spacePercentView;

        View bottomLine;

        File file;
        String type;

        FileRowHolder(View itemView, final FileBrowserActivity activity) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(ResourceUtils.getViewId("image", activity));
            nameView = itemView.findViewById(ResourceUtils.getViewId("name", activity));
            bottomLine = itemView.findViewById(ResourceUtils.getViewId("bottomLine", activity));
            sizeContainer = itemView.findViewById(ResourceUtils.getViewId("sizeContainer", activity));
            spaceFreeView = (TextView) itemView.findViewById(ResourceUtils.getViewId("spaceFree", activity));
            spaceTotalView = (TextView) itemView.findViewById(ResourceUtils.getViewId("spaceTotal", activity));
            spacePercentView = (TextView) itemView.findViewById(ResourceUtils.getViewId("spacePercent", activity));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    FileUtils fileUtils = activity.getFileBrowser().getFileManager();
                    FileBrowserDrawer drawer = activity.getFileBrowser().getDialog();
                    // Returns without closing the drawer when either part is unavailable.
                    if (fileUtils == null || drawer == null)
                        return;
                    // Folder rows have a null type and disk rows the type "disk"; both open their
                    // path, and a row without a file does nothing and leaves the drawer open.
                    if (type == null || "disk".equals(type)) {
                        if (file == null)
                            return;
                        fileUtils.prepareNavigation();
                        fileUtils.openPath(file.getAbsolutePath(), false);
                    } else if ("apps".equals(type)) {
                        fileUtils.prepareNavigation();
                        fileUtils.showInstalledApps();
                    } else {
                        // The remaining types are library names such as photo, video, music or
                        // document, passed straight to showLibrary.
                        fileUtils.prepareNavigation();
                        fileUtils.showLibrary(type, false);
                    }
                    drawer.closeDrawer();
                }
            });
        }

    }

}
