/*
 * Backs a RecyclerView that lists directory entries in one of four row layouts chosen by viewMode,
 * and keeps a multi-selection in selectedFiles keyed by absolute path. onCreateViewHolder inflates
 * the row, and FileViewHolder routes every tap to onItemClick and every long press to
 * toggleSelection. onBindViewHolder fills in the name, date, size, icon and selection highlight.
 * Position 0 gets special treatment as root, parent entry or search hit, depending on atRoot and
 * filtering. While a filter query is set, selection readers see only selected entries whose
 * upper-cased name contains it, and each selection change is reported to host.getOwner().
 */
package app.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import app.files.FileTypes;
import app.files.TaggedFile;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;
import app.util.UiUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.telrovex.activity.ActivityHolder;
import net.telrovex.utils.AppUtils;
import net.telrovex.view.ThumbnailLoader;
import net.telrovex.view.ZoomHelper;

public final class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private final String logTag = FileListAdapter.class.getName();
    private Activity activity;
    private ActivityHolder host;
    private List<File> files;
    /**
     * Shows weekday, day, abbreviated month, year and 24-hour time, always with English names
     * whatever the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("E d MMM yyyy HH:mm:ss", Locale.ENGLISH);
    /**
     * Keys are absolute paths. LinkedHashMap keeps insertion order, so the first key returned is
     * the earliest entry still selected.
     */
    private LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();
    // Guards all access to selectedFiles.
    public final StringBuilder lock = new StringBuilder(0);
    /**
     * Both colours are resolved from theme attributes once, in the constructor, and rows switch
     * between them to show selection.
     */
    private int normalBackground;
    private int selectedBackground;
    /**
     * 1 is list, 2 is grid, 3 is big grid with square thumbSize icons, and 4 is grid whose icon
     * taps also fill a preview pane.
     */
    private int viewMode = 1;
    /**
     * When true, a directory at position 0 shows its own name and date instead of "..".
     */
    private boolean atRoot = false;
    private Drawable folderIcon;
    private Drawable parentFolderIcon;
    private Drawable fileIcon;
    private boolean selectionDisabled = false;
    /**
     * Written only while binding position 0, where it becomes true only if that entry is a plain
     * file. Other positions read the value left from the last position-0 bind.
     */
    private boolean showParentPath;
    /**
     * Always set together with filterQuery by setFilter; it is true only when the query is not
     * blank.
     */
    private boolean filtering;
    private String filterQuery;
    /**
     * Remembers the last previewed file so that tapping the same file again does not reload the
     * preview.
     */
    private File lastPreviewFile;
    /**
     * Edge length in pixels of big-grid icons, computed once in the constructor.
     */
    private int thumbSize;

    /**
     * host must also be an Activity, otherwise the cast throws ClassCastException. Icons and
     * colours are resolved here once, so a theme change needs a new adapter to take effect.
     */
    public FileListAdapter(List<File> files, int viewMode, ActivityHolder host) {
        this.files = files;
        this.activity = (Activity) host;
        this.host = host;
        this.viewMode = viewMode;
        folderIcon = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("folder_mini", this.activity));
        parentFolderIcon = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("folder_parent_mini", this.activity));
        fileIcon = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("file_mini", this.activity));
        this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("file_apk_mini", this.activity));
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.activity.getTheme();
        // resolveRefs is true, so a colour reference is followed and data holds the final colour.
        // The same TypedValue is reused, so the first result is read before the second call
        // overwrites it.
        theme.resolveAttribute(ResourceUtils.getAttrId("messageListBG", this.activity), typedValue, true);
        normalBackground = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("messageListSelectedBG", this.activity), typedValue, true);
        selectedBackground = typedValue.data;
        // Must run after activity is assigned, because it reads the screen width from it.
        computeThumbSize();
    }

    /**
     * viewType is ignored and the layout depends only on viewMode, which must be 1 to 4. Any other
     * value inflates nothing and leaves itemView null.
     */
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        if (viewMode == 1) {
            itemView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("file_browser_list_view_row", activity), parent, false);
        }
        else if (viewMode == 2) {
            itemView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("file_browser_grid_view_row", activity), parent, false);
        }
        else if (viewMode == 3) {
            itemView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("file_browser_grid_big_view_row", activity), parent, false);
        }
        else if (viewMode == 4) {
            itemView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("file_browser_grid_preview_view_row", activity), parent, false);
        }
        FileViewHolder vh = new FileViewHolder(itemView, activity);
        return vh;
    }

    /**
     * Inner class, so its listeners read the adapter's live viewMode, selectionDisabled, thumbSize
     * and host at event time.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {

        ImageView selectedIcon;
        ImageView icon;
        TextView nameView;
        EditText pathView;
        TextView dateView;
        TextView sizeView;
        TextView sizeSeparator;
        TextView extView;
        /**
         * Assigned by onBindViewHolder. Listeners read it when the event fires, so a recycled
         * holder acts on the file it currently shows.
         */
        File file;
        View rowView;

        FileViewHolder(View itemView, Activity activity) {
            super(itemView);
            rowView = itemView;
            ViewGroup container = itemView.findViewById(ResourceUtils.getViewId("container", activity));
            icon = itemView.findViewById(ResourceUtils.getViewId("image", activity));
            selectedIcon = itemView.findViewById(ResourceUtils.getViewId("imageSelected", activity));
            nameView = itemView.findViewById(ResourceUtils.getViewId("name", activity));
            pathView = itemView.findViewById(ResourceUtils.getViewId("absolutePath", activity));
            dateView = itemView.findViewById(ResourceUtils.getViewId("dateTime", activity));
            sizeView = itemView.findViewById(ResourceUtils.getViewId("size", activity));
            sizeSeparator = itemView.findViewById(ResourceUtils.getViewId("sizeTimeSeparator", activity));
            extView = itemView.findViewById(ResourceUtils.getViewId("fileExt", activity));
            // Captured for the anonymous listeners, where this refers to the listener and not the
            // holder.
            FileViewHolder holder = this;
            // In big-grid mode the icon is forced square. loadThumbnail later reads these layout
            // params as its resize target.
            if (viewMode == 3) {
                ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                iconParams.width = thumbSize;
                iconParams.height = thumbSize;
                icon.setLayoutParams(iconParams);
            }
            // A long press anywhere on the row asks to select (canSelect true). A plain tap goes
            // through onItemClick with byIcon true, which opens files instead of following
            // pathView.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        toggleSelection(holder, true);
                        return true;
                    }
                });
            itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(true);
                    }
                });
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // With selection disabled and nothing selected, a long press on the icon
                        // opens the file with a viewer instead of selecting it.
                        if (selectionDisabled && getFilteredSelectedFiles().size() == 0) {
                            AppUtils.openFileWith(file.getAbsolutePath(), null, Intent.ACTION_VIEW, activity);
                        }
                        else
                            toggleSelection(holder, true);
                        return true;
                    }
                });
            icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preview is loaded after the normal click handling, so it also runs
                        // when the tap only toggled selection.
                        onItemClick(true);
                        if (viewMode == 4)
                            getAdapter().showPreview(file);
                    }
            });
            // Some row layouts lack name, size or path views, hence the null checks. Their taps
            // pass byIcon false, so a search hit with a parent path navigates to that folder.
            if (nameView != null) {
                nameView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            toggleSelection(holder, true);
                            return true;
                        }
                });
                nameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(false);
                        }
                });
            }
            if (sizeView != null) {
                sizeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(false);
                        }
                });
                sizeView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            toggleSelection(holder, true);
                            return true;
                        }
                });
            }
            if (pathView != null) {
                // Posted so it runs after layout. The cursor then sits at the end and the tail of
                // a long path stays visible; any failure is ignored.
                pathView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pathView.setSelection(pathView.length());
                            } catch (Throwable t) {
                            }
                        }
                    });
                pathView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            toggleSelection(holder, true);
                            return true;
                        }
                });
                pathView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(false);
                        }
                });
            }
        }

        /**
         * Checks run in order. Any filtered selection, or selectionDisabled, turns a tap into a
         * toggle that cannot start a new selection. Otherwise directories are passed to the owner
         * for navigation, and files are opened with ACTION_VIEW.
         */
        private void onItemClick(boolean byIcon) {
            if (getFilteredSelectedFiles().size() > 0 || selectionDisabled)
                toggleSelection(this, false);
            else {
                if (file.isDirectory()) {
                    host.getOwner().onItemSelected(file.getAbsolutePath(), false);
                }
                else {
                    if (byIcon) {
                        AppUtils.openFileWith(file.getAbsolutePath(), null, Intent.ACTION_VIEW, activity);
                        return;
                    }
                    // pathView holds text only when onBindViewHolder set showParentPath, that is,
                    // for a plain file at position 0. The owner is then sent to that parent path.
                    if (pathView != null && !Strings.isBlank(pathView.getText().toString())) {
                        if (pathView != null)
                            host.getOwner().onItemSelected(pathView.getText().toString(), false);
                        return;
                    }
                    AppUtils.openFileWith(file.getAbsolutePath(), null, Intent.ACTION_VIEW, activity);
                }
            }
        }

        /**
         * Returns nothing. The outcome is the changed selectedFiles, the repainted row or rows,
         * and the owner callbacks at the end.
         */
        private void toggleSelection(FileViewHolder selectedHolder, boolean canSelect) {
            // Java monitors are reentrant, so the nested getFilteredSelectedFiles and
            // getSelectedPaths calls that lock again do not deadlock.
            synchronized(lock) {
                LinkedHashMap<String, File> filteredSelectedFiles = getFilteredSelectedFiles();
                // Runs before the eligibility check, so every toggle that starts from an empty
                // selection notifies the owner even if the file is then refused.
                if (filteredSelectedFiles.size() == 0)
                    host.getOwner().onClose();
                // The root, missing files and unreadable files are never selectable. This early
                // return also skips the owner notifications at the end.
                if (file == null || file.getPath().equals("/") || !file.exists() || !file.canRead())
                    return;
                // A tap (canSelect false) changes anything only while a selection exists or
                // selection is disabled.
                if (canSelect || filteredSelectedFiles.size() > 0 || selectionDisabled) {
                    // Once anything is selected, neither a directory nor anything alongside a
                    // selected directory can be added. Removal still works because the entry is
                    // already in the map, so a directory can only be selected alone.
                    if (filteredSelectedFiles.size() > 0) {
                        String initialPath = getSelectedPaths().get(0);
                        File initialFile = new File(initialPath);
                        if ((initialFile.isDirectory() || file.isDirectory()) && filteredSelectedFiles.get(file.getAbsolutePath()) == null)
                            return;
                    }
                    if (filteredSelectedFiles.get(file.getAbsolutePath()) == null) {
                        // The directory at position 0 is the parent entry or current folder and is
                        // refused. While filtering, position 0 is an ordinary search hit and stays
                        // selectable.
                        if (file.isDirectory() && files.get(0) != null && files.get(0).getAbsolutePath() != null && file.getAbsolutePath().equals(files.get(0).getAbsolutePath()) && !filtering)
                            return;
                        // A long press with exactly one selected item selects every item between the two.
                        if (canSelect && filteredSelectedFiles.size() == 1) {
                            // With size 1 this is the only selected key. Example: the selected
                            // entry is at index 6 and the long press is at index 2. The scan stops
                            // once both are found, the swap gives 2..6, and every non-directory
                            // entry from 2 to 6 is added.
                            String initialPath = filteredSelectedFiles.keySet().iterator().next();
                            String currentPath = file.getAbsolutePath();
                            int initialIndex = -1;
                            int currentIndex = -1;
                            for (int i = 0; i < files.size(); i++) {
                                String absolutePath = files.get(i) != null ? files.get(i).getAbsolutePath() : null;
                                if (initialPath.equals(absolutePath))
                                    initialIndex = i;
                                if (currentPath.equals(absolutePath))
                                    currentIndex = i;
                                if (initialIndex != -1 && currentIndex != -1) {
                                    if (initialIndex > currentIndex) {
                                        int temp = currentIndex;
                                        currentIndex = initialIndex;
                                        initialIndex = temp;
                                    }
                                    break;
                                }
                            }
                            if (initialIndex != -1 && currentIndex != -1) {
                                for (int i = initialIndex; i <= currentIndex; i++) {
                                    // Null entries and directories inside the range are skipped,
                                    // so a range only ever adds files.
                                    if (files.get(i) == null || files.get(i).isDirectory())
                                        continue;
                                    String absolutePath = files.get(i).getAbsolutePath();
                                    selectedFiles.put(absolutePath, files.get(i));
                                }
                                // Many rows may change, so all rows are rebound. Single toggles
                                // below repaint only the touched holder.
                                notifyDataSetChanged();
                            }
                        }
                        else {
                            selectedFiles.put(file.getAbsolutePath(), file);
                            selectedHolder.rowView.setBackgroundColor(selectedBackground);
                            if (selectedHolder.selectedIcon != null)
                                selectedHolder.selectedIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        selectedFiles.remove(file.getAbsolutePath());
                        selectedHolder.rowView.setBackgroundColor(normalBackground);
                        if (selectedHolder.selectedIcon != null)
                            selectedHolder.selectedIcon.setVisibility(View.GONE);
                    }
                }
                // Recounted after the change. One entry leads to onConfirm then onOpen, several to
                // onConfirm then onCancel, and none to onStateChanged(false) then onCancel.
                // onRefresh always follows.
                filteredSelectedFiles = getFilteredSelectedFiles();
                if (filteredSelectedFiles.size() > 0) {
                    host.getOwner().onConfirm();
                    if (filteredSelectedFiles.size() <= 1)
                        host.getOwner().onOpen();
                    else
                        host.getOwner().onCancel();
                }
                else {
                    host.getOwner().onStateChanged(false);
                    host.getOwner().onCancel();
                }
                host.getOwner().onRefresh();
            }
        }

        /**
         * Lets listeners reach the outer adapter, since this inside an anonymous listener is the
         * listener.
         */
        private final FileListAdapter getAdapter() {
            return FileListAdapter.this;
        }
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        try {
            File file = files.get(position);
            holder.file = file;
            // Stays true only for the synthetic root and the ".." entry. loadThumbnail then picks
            // parentFolderIcon for that directory.
            boolean filenameInsteadPath = true;
            // Position 0 has three cases. A null entry stands for the root, a directory is either
            // ".." or a real folder, and a plain file is a search hit whose parent path goes into
            // pathView.
            if (position == 0) {
                showParentPath = false;
                if (file == null) {
                    // holder.file is replaced too, so toggleSelection sees "/" and refuses it.
                    file = new File("/");
                    holder.file = file;
                    if (holder.nameView != null)
                        holder.nameView.setText("/");
                    if (holder.dateView != null)
                        holder.dateView.setText("");
                }
                else if (file.isDirectory()) {
                    if (atRoot || filtering) {
                        if (holder.nameView != null)
                            holder.nameView.setText(getDisplayName(file));
                        if (holder.dateView != null)
                            holder.dateView.setText(dateFormat.format(new Date(file.lastModified())));
                        filenameInsteadPath = false;
                    }
                    else {
                        if (holder.nameView != null)
                            holder.nameView.setText("..");
                        if (holder.dateView != null)
                            holder.dateView.setText("");
                    }
                }
                else {
                    if (holder.nameView != null)
                        holder.nameView.setText(getDisplayName(file));
                    if (holder.dateView != null)
                        holder.dateView.setText(dateFormat.format(new Date(file.lastModified())));
                    filenameInsteadPath = false;
                    showParentPath = true;
                }
            }
            else {
                if (holder.nameView != null)
                    holder.nameView.setText(getDisplayName(file));
                if (holder.dateView != null)
                    holder.dateView.setText(dateFormat.format(new Date(file.lastModified())));
                filenameInsteadPath = false;
            }
            // Sizes and their separator appear only for files; directories hide both.
            if (! file.isDirectory()) {
                if (holder.sizeView != null) {
                    holder.sizeView.setVisibility(View.VISIBLE);
                    holder.sizeView.setText(FileTypes.formatSize(file.length()));
                }
                if (holder.sizeSeparator != null)
                    holder.sizeSeparator.setVisibility(View.VISIBLE);
            }
            else {
                if (holder.sizeView != null)
                    holder.sizeView.setVisibility(View.GONE);
                if (holder.sizeSeparator != null)
                    holder.sizeSeparator.setVisibility(View.GONE);
            }
            loadThumbnail(file, holder, filenameInsteadPath);
            // pathView stays hidden in both branches; only its text matters, because onItemClick
            // reads it. Example: "/storage/docs/a.txt" gives "/storage/docs". "/a.txt" gives an
            // empty string, so a tap opens the file instead.
            if (holder.pathView != null) {
               if (showParentPath) {
                   holder.pathView.setVisibility(View.GONE);
                   String parentPath = file.getAbsolutePath();
                   int ix = parentPath.lastIndexOf("/");
                   if (ix != -1)
                      parentPath = parentPath.substring(0, ix);
                   holder.pathView.setText(parentPath);
               }
               else {
                   holder.pathView.setVisibility(View.GONE);
                   holder.pathView.setText("");
               }
            }
            // The highlight checks the full map, not the filtered view, so it follows the same
            // state that selectAllFiles and range selection write.
            synchronized(lock) {
                if (selectedFiles.get(file.getAbsolutePath()) == null) {
                    holder.rowView.setBackgroundColor(normalBackground);
                    if (holder.selectedIcon != null)
                        holder.selectedIcon.setVisibility(View.GONE);
                }
                else {
                    holder.rowView.setBackgroundColor(selectedBackground);
                    if (holder.selectedIcon != null)
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable t) {
            Logger.logErrorWithContext(logTag, "onBindViewHolder", activity, t);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * A TaggedFile shows its tag instead of its file name. getFilteredSelectedFiles matches the
     * filter against the same value.
     */
    private String getDisplayName(File file) {
        if (file instanceof TaggedFile)
            return ((TaggedFile)file).getTag();
        return file.getName();
    }

    /**
     * The pending Picasso request is cancelled and the tag cleared first, so a recycled ImageView
     * cannot receive an image meant for its previous file.
     */
    private void loadThumbnail(File file, FileViewHolder holder, boolean filenameInsteadPath) {
        if (holder.extView != null)
            holder.extView.setVisibility(View.GONE);
        Picasso.get().cancelRequest(holder.icon);
        holder.icon.setTag(null);
        if (file.isDirectory())
            holder.icon.setImageDrawable(filenameInsteadPath ? parentFolderIcon : folderIcon);
        else {
            if (file.getName().endsWith(".apk")) {
                Drawable apkIcon = AppUtils.getApkIcon(file.getAbsolutePath(), activity);
                if (apkIcon != null)
                    holder.icon.setImageDrawable(apkIcon);
                else
                    showExtension(file, holder);
            }
            else {
                // The generic icon and extension are set first. Image and video thumbnails then
                // replace them and hide the extension label.
                showExtension(file, holder);
                // In big-grid mode these are thumbSize. In other modes they are whatever the
                // inflated layout declares.
                int width = holder.icon.getLayoutParams().width;
                int height = holder.icon.getLayoutParams().height;
                if (FileTypes.isImageFile(file.getName())) {
                    RequestCreator requestCreator = Picasso.get().load(file);
                    requestCreator.resize(width, height);
                    // With onlyScaleDown, images smaller than the target are not enlarged.
                    // centerCrop fills the box and trims the overflow.
                    requestCreator.onlyScaleDown();
                    requestCreator.centerCrop();
                    requestCreator.into(holder.icon);
                    if (holder.extView != null)
                        holder.extView.setVisibility(View.GONE);
                }
                else if (FileTypes.isVideoFile(file.getName())) {
                    ThumbnailLoader.load(file.getAbsolutePath(), holder.icon, width, height, activity);
                    if (holder.extView != null)
                        holder.extView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Takes the larger of the converted 120 and the screen width, then divides by three. Example:
     * width 1080 and a converted value of 360 give 1080, so thumbSize is 360.
     */
    private void computeThumbSize() {
        int thumbSize = Math.max(UiUtils.dpToPixels(120, activity), UiUtils.getScreenWidth(activity));
        this.thumbSize = thumbSize / 3;
    }

    /**
     * A label appears only for a 1 to 3 character suffix after a dot that is not the first
     * character. "a.txt" shows "txt". "b.jpeg" is too long, ".profile" has its dot at index 0, and
     * "c." is blank, so none of these show a label.
     */
    private void showExtension(File file, FileViewHolder holder) {
        holder.icon.setImageDrawable(fileIcon);
        if (holder.extView != null) {
            String name = file.getName();
            String ext = null;
            try {
                int ix = name.lastIndexOf('.');
                if (ix > 0) {
                    ext = name.substring(ix + 1);
                    if (ext.length() > 3)
                        ext = null;
                }
            } catch (Throwable t) {
            }
            if (!Strings.isBlank(ext)) {
                holder.extView.setText(ext);
                holder.extView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The comparison uses absolute File equality, so the same file reached by another path string
     * still reloads. Types other than image or video are remembered but show nothing.
     */
    private void showPreview(File file) {
        if (lastPreviewFile == null || ! lastPreviewFile.getAbsoluteFile().equals(file.getAbsoluteFile())) {
            lastPreviewFile = file;
            if (FileTypes.isImageFile(file.getName())) {
                ImageView imageView = activity.findViewById(ResourceUtils.getViewId("imagePreview", activity));
                Picasso.get().load(file).into(imageView);
                ZoomHelper helper = new ZoomHelper(imageView, true, false);
                // Every touch goes to ZoomHelper and is consumed, so the image view handles no
                // other gestures.
                imageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            helper.handleTouch(event);
                            return true;
                        }
                });
            }
            else if (FileTypes.isVideoFile(file.getName())) {
                VideoView videoView = activity.findViewById(ResourceUtils.getViewId("video", activity));
                videoView.setVideoPath(file.getAbsolutePath());
                videoView.setVisibility(View.VISIBLE);
                // Moves to 1 ms without calling start, so playback is not begun here.
                videoView.seekTo(1);
            }
        }
    }

    /**
     * When not filtering, the live map itself is returned, so callers see later changes and any
     * edits alter the selection. When filtering, a new map is built in selection order.
     */
    public LinkedHashMap<String, File> getFilteredSelectedFiles() {
        LinkedHashMap<String, File> selectedFiles;
        synchronized(lock) {
            if (filtering) {
                selectedFiles = new LinkedHashMap<>();
                for (String key : this.selectedFiles.keySet()) {
                    File file = this.selectedFiles.get(key);
                    String fullName;
                    if (file instanceof TaggedFile)
                        fullName = ((TaggedFile)file).getTag();
                    else {
                        // Falls back to a backslash separator, and uses the whole key when neither
                        // separator occurs.
                        int ix = key.lastIndexOf("/");
                        if (ix == -1)
                            ix = key.lastIndexOf("\\");
                        fullName = ix != -1 ? key.substring(ix + 1) : key;
                    }
                    // Only the name is upper-cased, not filterQuery, so letters match only if the
                    // query was given in upper case. Example: "DOC" matches "mydoc.txt".
                    if (fullName.toUpperCase().contains(filterQuery))
                        selectedFiles.put(key, file);
               }
            }
            else
                selectedFiles = this.selectedFiles;
        }
        return selectedFiles;
    }

    /**
     * A blank query turns filtering off. The query is stored as given.
     */
    public void setFilter(String query) {
        filterQuery = query;
        filtering = !Strings.isBlank(filterQuery);
    }

    /**
     * Values are read from the full map by the filtered keys, in selection order.
     */
    public List<File> getSelectedFiles() {
        synchronized(lock) {
            List<File> result = new ArrayList<>();
            for (String selectedPath : getFilteredSelectedFiles().keySet())
                result.add(selectedFiles.get(selectedPath));
            return result;
        }
    }

    public List<String> getSelectedUris() {
        synchronized(lock) {
            List<String> result = new ArrayList<>();
            for (String selectedPath : getFilteredSelectedFiles().keySet()) {
                String uriStr = "file://" + selectedPath;
                result.add(uriStr);
            }
            return result;
        }
    }

    public List<String> getSelectedPaths() {
        synchronized(lock) {
            List<String> result = new ArrayList<>();
            for (String selectedPath : getFilteredSelectedFiles().keySet())
                result.add(selectedPath);
            return result;
        }
    }

    public List<File> getFiles() {
        return files;
    }

    /**
     * Only swaps the reference, so the caller must trigger a rebind.
     */
    public void setFiles(List<File> files) {
        this.files = files;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Unlike clearSelectionAndRefresh, rows are not rebound, so highlights stay until the next
     * bind.
     */
    public void clearSelected() {
        synchronized(lock) {
            try {
                selectedFiles.clear();
            } catch (Throwable t) {
                Logger.logError(logTag, "resetAllSelectedMessage", t);
            }
        }
    }

    /**
     * The caller's map becomes the selection itself, so later changes made through either
     * reference are shared.
     */
    public void setSelectedFiles(LinkedHashMap<String, File> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    /**
     * Takes effect the next time position 0 is bound.
     */
    public void setRootMode(boolean rootMode) {
        atRoot = rootMode;
    }

    public boolean isAtRoot() {
        return atRoot;
    }

    /**
     * When true, taps toggle selection instead of opening entries, and a long press on the icon
     * with nothing selected opens the file.
     */
    public void setSelectionDisabled(boolean selectionDisabled) {
        this.selectionDisabled = selectionDisabled;
    }

    public void clearSelectionAndRefresh() {
        synchronized(lock) {
            try {
                selectedFiles.clear();
                notifyDataSetChanged();
            } catch (Throwable t) {
                Logger.logError(logTag, "resetSelectedMessage", t);
            }
        }
    }

    /**
     * Replaces any previous selection with every non-null, non-directory entry, in list order,
     * then rebinds all rows.
     */
    public void selectAllFiles() {
        synchronized(lock) {
            try {
                selectedFiles.clear();
                for (int ix = 0; ix < files.size(); ix++) {
                    File file = files.get(ix);
                    if (file != null && ! file.isDirectory())
                        selectedFiles.put(files.get(ix).getAbsolutePath(), files.get(ix));
                }
                notifyDataSetChanged();
            } catch (Throwable t) {
                Logger.logError(logTag, "resetAllSelectedMessage", t);
            }
        }
    }
}
