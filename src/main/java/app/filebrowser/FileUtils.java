/*
 * Runs a file browser screen with three kinds of listing: a real folder with its parent row first,
 * a library view that searches every storage root for files by extension, and a grid of installed
 * launchable apps. The listing lives in `files`, which is the same list object each
 * FileListAdapter built by setGridView or setListView shows. pathHistoryFile, newest first, backs
 * the history spinner, and its entry 0 is read as the current place. Copy and cut fill a path
 * clipboard that pasteFile works through on a worker thread, reporting progress through update.
 * Worker threads hand every view change back with runOnUiThread, and loadFiles must run first
 * because it sets the activity, lists and views the other methods use.
 */
package app.filebrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Environment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.files.FileTypes;
import app.files.StreamCopier;
import app.text.StringReplacer;
import app.util.UpdateListener;
import app.util.Strings;
import app.util.Logger;
import app.ui.ToastUtils;
import app.ui.ResourceUtils;
import app.util.UiUtils;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FileBrowserController;
import net.telrovex.activity.FileBrowserListener;
import net.telrovex.setting.Preference;
import net.telrovex.setting.SettingsManager2;
import app.files.TagComparator;
import app.files.TaggedFile;
import net.telrovex.utils.AppUtils;
import net.telrovex.theme.ThemeUtils;

public final class FileUtils implements UpdateListener, FileBrowserListener {
	
	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String className = "app.filebrowser.FileUtils";
	
	/**
	 * Modes for a library search: list every matching file, or list only each storage root that
	 * holds a match.
	 */
	public static final int GROUP_BY_FILE = 1;
	public static final int GROUP_BY_FOLDER = 2;
	
	/**
	 * Set once in loadFiles; every view lookup, string lookup and runOnUiThread call here goes
	 * through it.
	 */
	FileBrowserActivity activity;
	/**
	 * Looked up again each time setGridView or setListView builds a new adapter.
	 */
	private RecyclerView fileBrowserFilesListRecyclerView;
	/**
	 * Shared by reference with the current adapter, so a change shows after notifyDataSetChanged;
	 * worker threads only change it inside runOnUiThread runnables.
	 */
	private List<File> files;
	private TextView currentPathNumberOfFiles;
	private TextView currentPathSize;
	/**
	 * Suffix added to the counts in currentPathNumberOfFiles: a space, then the file_browser_files
	 * string.
	 */
	private String currentPathFilesString;
	/**
	 * Stop flag shared with the library search thread: only the exact text "1" means stop, so the
	 * empty builder it starts as counts as running.
	 */
	private StringBuilder stopRetrievingAllFiles = new StringBuilder();
	private String currentTypeAll;
	private FileListAdapter fileListAdapter;
	private PathHistoryAdapter pathHistoryAdapter;
	/**
	 * Newest place first; library and app views push virtual entries such as new File("photo")
	 * that are not real folders.
	 */
	private List<File> pathHistoryFile;
	private Spinner pathHistoryView;
	private View waitProgressBar;
	private View actionGroupByFile;
	private View actionGroupByFolder;
	private View fileBrowserSendFiles;
	private View actionSendCurrentPath;
	private View copyFileButton;
	private View cutFileButton;
	private View pasteFileButton;
	private View clearClipboardFileButton;
	private View copyFileLayout;
	/**
	 * Runs from 0 to 100; loadFiles tints it with the theme's colorPrimary.
	 */
	private ProgressBar copyProgress;
	/**
	 * Bytes of the whole clipboard, measured once per paste; update divides by it.
	 */
	private double totalSize2Copy;
	/**
	 * Bytes written so far in the current paste, summed across files and reset to 0 before each
	 * paste starts.
	 */
	private double sizeCopied;
	private View deleteFileButton;
	private View renameFileButton;
	private View shareFileButton;
	private View fileListActions;
    /**
     * Shows "[ count / size ]" for the selection, hidden when nothing is selected.
     */
    private TextView selectionInfo;
	
	/**
	 * Storage roots searched by showLibrary after internalDirs; a null result just adds nothing.
	 */
	private List<File> externalDirs;
	
	/**
	 * Storage roots from FileTypes.getStorageFiles; showLibrary retries a null result before
	 * searching.
	 */
	private List<File> internalDirs;
	
	/**
	 * Lock held by openPath, showFiles, renameSelected and by the paste worker for its whole run.
	 */
	private final StringBuilder forSynchronize = new StringBuilder(0);
	
	private boolean canRetrieveFolders = true;
	
	/**
	 * Read once at the start of each showLibrary; hideWait uses it to pick which grouping toggle
	 * to show.
	 */
	private int groupByType = GROUP_BY_FILE;
	
	/**
	 * Absolute paths waiting for pasteFile; while it is not empty the action bar shows only paste
	 * and clear.
	 */
	private List<String> filesInClipboard;
	
	/**
	 * Filled once by retrieveApps: apps holds TaggedFiles labelled with the app name, appsFiles
	 * and appsNames run parallel to it in scan order.
	 */
	private List<TaggedFile> apps = new ArrayList<>();
	private List<File> appsFiles = new ArrayList<>();
	private List<String> appsNames = new ArrayList<>();
	/**
	 * Sum of the apk lengths in bytes, shown as the size of the apps view.
	 */
	private double appsSize = 0;
	/**
	 * Guards the fill in retrieveApps against the read in showInstalledApps.
	 */
	private final StringBuilder forSynchronizeApps = new StringBuilder(0);
	private boolean canRetrieveApps = true;
	
	/**
	 * Set by cutSelected and cleared by copySelected and clearClipboard; the paste worker reads it
	 * per file to decide whether sources are deleted after copying.
	 */
	private boolean isCutting;
	
	/**
	 * 1 and 2 sort by name, 3 and 4 by time, as FileTypes.sortFiles takes them.
	 */
	private int sortMode = 1;
	
	/**
	 * Upper-cased filter from the controller; while it is set, unfilteredFiles holds the whole
	 * listing and files only the matches.
	 */
	private String filter;
	private List<File> unfilteredFiles;

	/**
	 * Supplies the drawer with the media paths openPath checks and receives the flags
	 * renameSelected sets.
	 */
	private FileBrowserController fileBrowserActivityModel;
	
	/**
	 * Copies into destinationPath under the source name. When cutting, the source is deleted only
	 * if the copy returned without throwing. Passing this makes StreamCopier report progress to
	 * update.
	 */
	private void copyFile(File sourceFile, File destinationPath, boolean isCutting) {
		try {
			FileInputStream input = new FileInputStream(sourceFile);
			File destCopy = new File(destinationPath, sourceFile.getName());
			// FileOutputStream on the next line opens the target for writing from the start
			// whether or not createNewFile made it.
			destCopy.createNewFile();
			StreamCopier.copyStreams(input, new FileOutputStream(destCopy), true, null, this);
			if (isCutting) sourceFile.delete();
		} catch (Throwable t) {
			Logger.logError(className, "copyFile", t);
			Logger.showError(className, "copyFile", activity, t);
		}
	}

	/**
	 * Deletes each path with File.delete and ignores its false result, so an entry that cannot be
	 * removed, such as a folder that is not empty, stays and the loop goes on to the next path.
	 */
	void applyToFiles(List<String> selectedFiles) {
		for (int i = 0; i < selectedFiles.size(); i++) {
			try {
				File file = new File(selectedFiles.get(i));
				file.delete();
			} catch (Throwable t) {
				Logger.logError(className, "deleteFiles", t);
			}
		}
	}
	
	/**
	 * Empties and removes a folder tree in two passes over the list from
	 * FileTypes.listDirectories: first every plain file in each listed folder, then the folders
	 * themselves from the end backwards. File.delete removes only an empty folder, so the files
	 * have to go first and a child folder has to go before its parent.
	 */
	public static void applyToDirectory(File folder) {
		try {
			List<File> folderTree = FileTypes.listDirectories(folder, new StringBuilder("0"), true, false);
			List<File> folderTree2Use = new ArrayList<>();
			folderTree2Use.addAll(folderTree);
			// delete the files first, deepest folders last in the tree
			for (int i = folderTree2Use.size() - 1; i >= 0; i--) {
				File f = folderTree2Use.get(i);
				File[] fileInFolder = f.listFiles();
				if (fileInFolder != null) {
					for (int i2 = 0; i2 < fileInFolder.length; i2++) {
						if (!fileInFolder[i2].isDirectory()) {
							try	{
								// A file that cannot be deleted is skipped silently, which then
								// leaves its folder in place in the second pass.
								fileInFolder[i2].delete();
							} catch (Throwable t) {
							}
						}
					}
				}
			}
			// then the now empty folders
			for (int i = folderTree2Use.size() - 1; i >= 0; i--) {
				try	{
					folderTree2Use.get(i).delete();
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
			Logger.logError(className, "deleteFolder", t);
		}
	}
	
	/**
	 * isSelectionMode reads this same visibility, so it turns false once the panel is hidden here.
	 */
	private void hideCopyFile() {
		copyFileLayout.setVisibility(View.GONE);
	}

	private boolean isStopRetrievingAllFiles() {
		return stopRetrievingAllFiles.toString().equals("1");
	}
	
	/**
	 * Scans installed packages on a worker thread, with canRetrieveApps keeping a second scan from
	 * starting while one runs and the finally block reopening it even after a failure. The lists
	 * are only appended to, under forSynchronizeApps, and apps is sorted with TagComparator when
	 * the scan is done. A second thread then calls getApkIcon for each apk outside the lock and
	 * discards the results.
	 */
	private void retrieveApps() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (canRetrieveApps) {
						synchronized (forSynchronizeApps) {
							canRetrieveApps = false;
							PackageManager packageManager = activity.getPackageManager();
							List<ApplicationInfo> packs = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
					        for (ApplicationInfo packageInfo: packs) {
					        	File f = new File(packageInfo.sourceDir);
					        	Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
					        	// Only packages whose apk can be read and that have a launch
					        	// intent are kept, so packages with no launcher entry never appear
					        	// in the apps view.
					        	if (f != null && f.canRead() && intent != null) {
						            String appName = AppUtils.getAppName(packageInfo.packageName, activity);
						        	appsFiles.add(f);
						        	appsNames.add(appName);
						        	TaggedFile myFileName = new TaggedFile(f.getAbsolutePath());
						        	myFileName.setTag(appName);
						        	apps.add(myFileName);
						        	appsSize += f.length();
					        	}
				        	}
					        Collections.sort(apps, new TagComparator());
						}
						// preload the icons
				        new Thread(new Runnable() {
					    	
							@Override
					        public void run() {
								for (int i = 0; i < appsFiles.size(); i++) {
									AppUtils.getApkIcon(appsFiles.get(i).getAbsolutePath(), activity);
								}
							}
							
						}).start();
					}
				} catch (Throwable t) {
					Logger.logError(className, "retrieveApps", t);
				} finally {
					canRetrieveApps = true;
				}
			}
		}).start();
	}
	
	private void scrollTop() {
		fileBrowserFilesListRecyclerView.scrollToPosition(0);
	}
	
	/**
	 * Replaces rather than adds to the clipboard, so it holds only the latest copy or cut.
	 */
	private void selected2Clipboard() {
		List<String> selectedFiles2Clipboard = fileListAdapter.getSelectedPaths(); 
		filesInClipboard.clear();
		for (int i = 0; i < selectedFiles2Clipboard.size(); i++) {
			filesInClipboard.add(new String(selectedFiles2Clipboard.get(i)));
		}
	}
	
	/**
	 * Resets the stop flag to "0" so a new library search can run; openPath sets it to "1" through
	 * setStopRetrievingAllFiles to end a running one.
	 */
	private void setDoRetrievingAllFiles() {
		stopRetrievingAllFiles.setLength(0);
		stopRetrievingAllFiles.append("0");
	}
	
	/**
	 * Appends a folder listing to files, so the caller has to clear files first, as openPath does.
	 * Entry 0 is the parent folder, then come the sorted subfolders, then the sorted plain files.
	 * Example: a folder with 2 subfolders and 3 files gives 6 entries, the count text becomes "3"
	 * plus the suffix and the size shows the 3 files' total; with no plain files the size view is
	 * hidden.
	 */
	private void setFiles(String dir) {
		// Action buttons are refreshed from the current selection and clipboard before the listing
		// changes.
		updateVisibilityFileListActions();
		
		List<File> directories = new ArrayList<>();
		List<File> filesInPath = new ArrayList<>();
		
		// listFiles returns null for an unreadable folder, which leaves only the parent row.
		File[] children = new File(dir).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					directories.add(child);
				} else {
					filesInPath.add(child);
				}
			}
		}
		sortFiles(directories);
		sortFiles(filesInPath);
		
		String parentDir = new File(dir).getParent();
		if (parentDir != null) {
			files.add(new File(parentDir));
		} else {
			// At the filesystem root a null takes the parent's place, so entry 0 stays reserved
			// for arrange and setFilter, which keep or skip it outside root mode.
			files.add(null);
		}
		
		files.addAll(directories);
		files.addAll(filesInPath);
		
		currentPathNumberOfFiles.setText(filesInPath.size() + currentPathFilesString);
		if (filesInPath.size() == 0) {
			currentPathSize.setVisibility(View.GONE);
		} else {
			currentPathSize.setVisibility(View.VISIBLE);
			currentPathSize.setText(FileTypes.formatSize(FileTypes.getTotalSize(filesInPath)));
		}
	}
	
	/**
	 * Puts dir at the front of the history unless it is already there by absolute path, then
	 * selects position 0, which the spinner listener ignores, so no second open follows. The
	 * directory is also saved as the last one, which showFiles reads on the next start. Any
	 * failure here is swallowed.
	 */
	private void setPathHistory(String dir) {
		try {
			File fileToAdd = new File(dir);
			if (pathHistoryFile.size() == 0) {
				pathHistoryFile.add(fileToAdd);
			} else {
				if (!pathHistoryFile.get(0).getAbsolutePath().equals(fileToAdd.getAbsolutePath())) {
					pathHistoryFile.add(0, fileToAdd);
				}
			}
			if (pathHistoryFile.size() > 0) {
				pathHistoryView.setSelection(0);
			}
			updatePathHistoryAdapter();
			SettingsManager2.getInstance().getPreference().setLastSelectedDirectory(dir);
			SettingsManager2.getInstance().save();
		} catch (Throwable t) {
		}
	}

	/**
	 * Counts the selected entries and adds up their bytes: a plain file by its length, a folder by
	 * the plain files in every folder of its listDirectories tree, all walked on the calling
	 * thread. Example: two selected files of 1000 and 500 bytes give "[ 2 / " plus
	 * formatSize(1500.0) plus " ]".
	 */
	private void setSelectionInfo() {
		List<File> listFiles = fileListAdapter.getSelectedFiles();
		int numberItems = listFiles.size();
		if (numberItems > 0) {
			double size = 0.0;
			for (int i = 0; i < listFiles.size(); i++) {
				File f = listFiles.get(i);
				if (f.isDirectory()) {
					List<File> folderTree = FileTypes.listDirectories(f, new StringBuilder(0), true, false);
					for (int i2 = 0; i2 < folderTree.size(); i2++) {
						File f2 = folderTree.get(i2);
						File[] fileInFolder = f2.listFiles();
						if (fileInFolder != null) {
							for (int i3 = 0; i3 < fileInFolder.length; i3++) {
								if (!fileInFolder[i3].isDirectory()) {
									size += fileInFolder[i3].length();
								}
							}
						}
					}
				} else {
					size += f.length();
				}
			}
			selectionInfo.setText("[ " + numberItems + " / " + FileTypes.formatSize(size) + " ]");
			selectionInfo.setVisibility(View.VISIBLE);
		} else {
			selectionInfo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Any running library search checks this flag before each storage root and before its UI
	 * steps.
	 */
	private void setStopRetrievingAllFiles() {
		stopRetrievingAllFiles.setLength(0);
		stopRetrievingAllFiles.append("1");
	}

	/**
	 * The title view is looked up on each call; the panel stays up until hideCopyFile.
	 */
	private void showCopyFile(String title) {
		copyFileLayout.setVisibility(View.VISIBLE);
		TextView copyFilesTitle = (TextView)activity.findViewById(ResourceUtils.getViewId("copyFilesTitle", activity));
		copyFilesTitle.setText(title);
	}

	/**
	 * The first call builds the adapter and listener over pathHistoryFile; later calls only notify
	 * it. Choosing an older entry opens it through openPath, which pushes it to the front again
	 * while the older copy stays further down the list.
	 */
	private void updatePathHistoryAdapter() {
		if (pathHistoryAdapter == null) {
			pathHistoryAdapter = new PathHistoryAdapter(pathHistoryFile, ResourceUtils.getViewId("pathHistoryView", activity), activity);
			pathHistoryView.setAdapter(pathHistoryAdapter);
			pathHistoryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is the place already shown, so selecting it, as setPathHistory
					// and showLibrary do, opens nothing.
					if (position != 0) {
						fileListAdapter.clearSelected();
						hideSendFilesIcon(false);
						openPath(pathHistoryFile.get(position).getAbsolutePath(), false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			pathHistoryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Also cancels the toast that copySelected or cutSelected showed.
	 */
	public void clearClipboard() {
		ToastUtils.cancelToast();
		filesInClipboard.clear();
		isCutting = false;
		updateVisibilityFileListActions();
	}
	
	/**
	 * The clipboard is filled before the selection is cleared, because selected2Clipboard reads
	 * the selection.
	 */
	public void copySelected() {
		ToastUtils.showLongToast(ResourceUtils.getString("file_browser_paste_file_toast", activity), activity);
		isCutting = false;
		selected2Clipboard();
		clearSelection();
	}
	
	/**
	 * Same order as copySelected; isCutting is read again by the paste worker for each file.
	 */
	public void cutSelected() {
		ToastUtils.showLongToast(ResourceUtils.getString("file_browser_paste_file_toast", activity), activity);
		isCutting = true;
		selected2Clipboard();
		clearSelection();
	}

	/**
	 * Only the first selected entry decides the mode. If it is a folder, only that folder is
	 * deleted; otherwise every selected path goes to applyToFiles.
	 */
	public void deleteSelected() {
		final List<String> selectedFiles = fileListAdapter.getSelectedPaths();
		if (selectedFiles.size() > 0) {
			final File file = new File(selectedFiles.get(0));
			String question;
			if (file.isDirectory()) {
				question = ResourceUtils.getString("file_browser_delete_folder_question", activity);
			} else {
				question = ResourceUtils.getString("file_browser_delete_question", activity);
			}
			new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
			.setTitle(ResourceUtils.getString("file_browser_delete_title", activity))
			.setMessage(question)
			.setPositiveButton(android.R.string.yes, new FileActionListener(this, file, selectedFiles))
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
			{
				// No leaves files and selection as they are.
				public void onClick(DialogInterface dialog, int which)
				{
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException while the history is empty; for a library or apps view the
	 * entry is a relative name such as "photo", which getAbsolutePath resolves against the process
	 * working directory.
	 */
	public String getCurrentPath() {
		return pathHistoryFile.get(0).getAbsolutePath();
	}

	public File getCurrentDir() {
		return pathHistoryFile.get(0);
	}
	
	/**
	 * Unlike the other selection reads in this class, this asks the adapter for URIs rather than
	 * paths.
	 */
	public List<String> getSelectedFiles () {
		return fileListAdapter.getSelectedUris();
	}

	/**
	 * 1 is the list mode and 2 the grid mode, as setListView and setGridView pass them to
	 * FileListAdapter.
	 */
	public int getViewType() {
		return fileListAdapter.getViewMode();
	}
	
	/**
	 * With false the send-current-path action is shown and both grouping toggles are hidden; with
	 * true those three keep their state. The send-files action and the wait spinner are hidden
	 * either way.
	 */
	public void hideSendFilesIcon(boolean keepCurrentPathAction) {
		fileBrowserSendFiles.setVisibility(View.GONE);
		if (!keepCurrentPathAction) {
			actionSendCurrentPath.setVisibility(View.VISIBLE);
			actionGroupByFile.setVisibility(View.GONE);
			actionGroupByFolder.setVisibility(View.GONE);
		}
		waitProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the toggle for the grouping not in use: in GROUP_BY_FILE mode actionGroupByFolder
	 * appears, and the other way round.
	 */
	public void hideWait() {
		fileBrowserSendFiles.setVisibility(View.GONE);
		actionSendCurrentPath.setVisibility(View.GONE);
		if (groupByType == GROUP_BY_FILE) {
			actionGroupByFile.setVisibility(View.GONE);
			actionGroupByFolder.setVisibility(View.VISIBLE);
		} else {
			actionGroupByFile.setVisibility(View.VISIBLE);
			actionGroupByFolder.setVisibility(View.GONE);			
		}
		waitProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * The adapter has to exist before any listing, so setGridView(false) runs first. All views
	 * are looked up before showFiles, which uses them. An initial path that is missing or
	 * unreadable falls back to showFiles().
	 */
	public void loadFiles(final FileBrowserActivity activity, final FileBrowserController fileBrowserActivityModel, final String initialPath) {
		this.activity = activity;
		this.fileBrowserActivityModel = fileBrowserActivityModel;
		files = new ArrayList<>();
		pathHistoryFile = new ArrayList<>();
		filesInClipboard = new ArrayList<>();
		pathHistoryView = (Spinner)this.activity.findViewById(ResourceUtils.getViewId("pathHistoryView", this.activity));
		// With no adapter yet this builds a grid adapter over the new files list; openPath then
		// picks list or grid for the place opened.
		setGridView(false);
		currentPathNumberOfFiles = (TextView)this.activity.findViewById(ResourceUtils.getViewId("currentPathNumberOfFiles", this.activity));
		currentPathSize = (TextView)this.activity.findViewById(ResourceUtils.getViewId("currentPathSize", this.activity));
		currentPathFilesString = " " + ResourceUtils.getString("file_browser_files", this.activity);
		selectionInfo = (TextView)this.activity.findViewById(ResourceUtils.getViewId("selectionInfo", this.activity));
		fileBrowserSendFiles = this.activity.findViewById(ResourceUtils.getViewId("actionSendFiles", this.activity));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)fileBrowserSendFiles.getLayoutParams();
			// Before Lollipop the send button gets an extra right margin of 8 as converted by
			// dpToPixels.
			params.rightMargin = UiUtils.dpToPixels(8, this.activity);
		}
		actionSendCurrentPath = this.activity.findViewById(ResourceUtils.getViewId("actionSendCurrentPath", this.activity));
		waitProgressBar = this.activity.findViewById(ResourceUtils.getViewId("waitProgressBar", this.activity));
		actionGroupByFile = this.activity.findViewById(ResourceUtils.getViewId("actionGroupByFile", this.activity));
		actionGroupByFolder = this.activity.findViewById(ResourceUtils.getViewId("actionGroupByFolder", this.activity));
		fileListActions = this.activity.findViewById(ResourceUtils.getViewId("fileListActions", this.activity));
		deleteFileButton = this.activity.findViewById(ResourceUtils.getViewId("deleteFileButton", this.activity));
		renameFileButton = this.activity.findViewById(ResourceUtils.getViewId("renameFileButton", this.activity));
		copyFileButton = this.activity.findViewById(ResourceUtils.getViewId("copyFileButton", this.activity));
		cutFileButton = this.activity.findViewById(ResourceUtils.getViewId("cutFileButton", this.activity));
		pasteFileButton = this.activity.findViewById(ResourceUtils.getViewId("pasteFileButton", this.activity));
		clearClipboardFileButton = this.activity.findViewById(ResourceUtils.getViewId("clearClipboardFileButton", this.activity));
		shareFileButton = this.activity.findViewById(ResourceUtils.getViewId("shareFileButton", this.activity));
		copyFileLayout = this.activity.findViewById(ResourceUtils.getViewId("copyFileLayout", this.activity));
		copyProgress = (ProgressBar)this.activity.findViewById(ResourceUtils.getViewId("copyProgress", this.activity));
		// The theme's colorPrimary is multiplied into the progress drawable.
		copyProgress.getProgressDrawable().setColorFilter(Color.parseColor(ResourceUtils.getThemeAttrValue("colorPrimary", this.activity)), PorterDuff.Mode.MULTIPLY);
		if (!Strings.isBlank(initialPath)) {
			File f = new File(initialPath);
			if (f.exists() && f.canRead()) {
				openPath(initialPath, false);
			} else {
				showFiles();
			}
		} else {
			showFiles();
		}
		setStopRetrievingAllFiles();
		// Starts filling the app lists in the background so showInstalledApps has them to show.
		retrieveApps();
	}
	
	/**
	 * True only while the copy panel is visible, which pasteFile makes so for the length of a
	 * paste.
	 */
	public boolean isSelectionMode() {
		return (copyFileLayout.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * A forced grid rebuild picks the span count again: 4 columns upright, 6 in landscape; a list
	 * needs no change.
	 */
	public void onChangeScreenOrientation() {
		if (fileListAdapter.getViewMode() == 2) {
			setGridView(true);
		}
	}
	
	/**
	 * Checks that the current folder can take files, checks free space, then copies the clipboard
	 * on a worker thread while the copy panel shows progress.
	 */
	public void pasteFile() {
		final File destinationPath = pathHistoryFile.get(0);
		boolean canWrite = false;
		// probe the destination by creating and removing a temporary file
		try {
			if (destinationPath.exists() && destinationPath.canWrite() && destinationPath.canRead()) {
				File testFile = new File(destinationPath, "" + AppUtils.generateId());
				// createNewFile returns false when the name already exists, which is also treated
				// as not writable.
				canWrite = testFile.createNewFile();
				try {
					testFile.delete();
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
		}
		if (!canWrite) {
			ToastUtils.showLongToast(ResourceUtils.getString("file_browser_cant_paste", activity), activity);
			return;
		}
		List<File> filesToPaste = new ArrayList<>();
		for (String fileInClipboard : filesInClipboard) {
			filesToPaste.add(new File(fileInClipboard));
		}
		// Example: 500 MB in the clipboard and 500 MB free is refused, because equal counts as too
		// little; a cut is measured the same way.
		this.totalSize2Copy = FileTypes.getTotalSize(filesToPaste);
		if (this.totalSize2Copy >= destinationPath.getFreeSpace()) {
			ToastUtils.showLongToast(ResourceUtils.getString("file_browser_no_free_space", activity), activity);
			return;
		}
		// The action bar is hidden while the copy panel shows.
		fileListActions.setVisibility(View.GONE);
		showCopyFile(isCutting ? ResourceUtils.getString("file_browser_move_file_title", activity) : ResourceUtils.getString("file_browser_copy_file_title", activity));
		copyProgress.setMax(100);
		copyProgress.setProgress(0);
		sizeCopied = 0.0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The worker holds forSynchronize for the whole paste, including while it waits
				// for an answer to an overwrite question.
				synchronized (forSynchronize) {
					try {
						ToastUtils.cancelToast();
						String existTitle, existQuestion;
						if (isCutting) {
							existTitle = ResourceUtils.getString("file_browser_move_exist_title", activity);
							existQuestion = ResourceUtils.getString("file_browser_move_exist_question", activity);
						} else {
							existTitle = ResourceUtils.getString("file_browser_copy_exist_title", activity);
							existQuestion = ResourceUtils.getString("file_browser_copy_exist_question", activity);
						}
						for (int i = 0; i < filesInClipboard.size(); i++) {
							final File sourceFile = new File(filesInClipboard.get(i));
							final File destFile = new File(destinationPath, sourceFile.getName());
							// A file pasted into the folder it already lives in has the same
							// absolute path and is skipped.
							if (!sourceFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
								final int fileIndexProgress = i;
								final boolean isCutting = FileUtils.this.isCutting;
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										TextView copyFileName = (TextView)activity.findViewById(ResourceUtils.getViewId("copyFileName", activity));
										// Example: the third of five files shows as "name (3/5)".
										copyFileName.setText(sourceFile.getName() + " (" + (fileIndexProgress + 1) + "/" + filesInClipboard.size() + ")");
									}
								});
								if (destFile.exists()) {

									final String dialogTitle2Use = existTitle;
									// The first "$1" in the question text is replaced with the
									// clashing file name.
									final String dialogText2Use = StringReplacer.replaceAll(existQuestion, "$1", destFile.getName());	
									// "-1" pending, "1" overwrite, "0" skip
									final StringBuilder decision = new StringBuilder("-1");
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
											.setTitle(dialogTitle2Use)
											.setMessage(dialogText2Use)
											.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													decision.setLength(0);
													decision.append("1");
												}
											})
											.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													decision.setLength(0);
													decision.append("0");
												}
											})
											.setIcon(android.R.drawable.ic_dialog_alert);
											// swallow keys so the dialog can only be closed by a button
											builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

												@Override
												public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
													return true;
												}
											});
											builder.show();
										}
									});
									// Blocks only this worker, polling every 100 ms until a dialog
									// button writes "1" or "0".
									while (decision.toString().equals("-1")) {
										try	{
											Thread.sleep(100);
										} catch (Throwable t) {
										}
									}
									// Overwrite deletes the target before copying; a skip copies
									// nothing, so for a cut the source stays too.
									if (decision.toString().equals("1")) {
										destFile.delete();
										copyFile(sourceFile, destinationPath, isCutting);
									}
								} else {
									copyFile(sourceFile, destinationPath, isCutting);
								}
							}
						}
					} catch (Throwable t) {
						Logger.logError(className, "pasteSelectedFiles", t);
					}
					// Runs after the last file, or after a failure ends the loop early: the
					// clipboard is emptied, the folder relisted and the panel hidden on the UI
					// thread.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							clearClipboard();
							refresh();
							hideCopyFile();
						}
					});
				}
			}
			
		}).start();
	}
	
	/**
	 * Entry 0 is removed first so that openPath pushes it back rather than finding it already at
	 * the front. Passing true keeps the current list or grid mode. This also empties the
	 * clipboard, so a refresh drops any pending copy or cut.
	 */
	public void refresh() {
		if (pathHistoryFile.size() > 0) {
			String currentDir = pathHistoryFile.get(0).getAbsolutePath();
			pathHistoryFile.remove(0);
			updatePathHistoryAdapter();
			fileListAdapter.clearSelected();
			clearClipboard();
			hideSendFilesIcon(true);
			openPath(currentDir, true);
		}
	}
	
	/**
	 * The new name is read from commonInputText and placed in the same parent folder. An existing
	 * target only shows a toast. The boolean from renameTo is not checked, only a thrown error is
	 * reported, and the folder is relisted either way.
	 */
	public void confirmRename () {
		List<String> selectedFiles = fileListAdapter.getSelectedPaths();
		if (selectedFiles.size() == 1) {
			String selectedFile = selectedFiles.get(0);
			File fileToRename = new File(selectedFile);
			TextView inputText = (TextView)activity.findViewById(ResourceUtils.getViewId("commonInputText", activity));
			File newFile = new File(fileToRename.getParent(), inputText.getText().toString());
			if (newFile.exists()) {
				ToastUtils.showLongToast(ResourceUtils.getString("file_browser_rename_file_exist", activity), activity);
			} else {
				try {
					fileToRename.renameTo(newFile);
				} catch (Throwable t) {
					Logger.logError(className, "renameFile", t);
					ToastUtils.showLongToast(ResourceUtils.getString("file_browser_rename_file_error", activity), activity);
				}
				refresh();
			}
		}
	}
	
	/**
	 * Only a single selection is renamed; the input is prefilled with the current name, and
	 * confirmRename later reads the same commonInputText view.
	 */
	public void renameSelected() {
		synchronized (forSynchronize) {
			List<String> selectedFiles = fileListAdapter.getSelectedPaths();
			if (selectedFiles.size() == 1) {
				String selectedFile = selectedFiles.get(0);
				File fileToRename = new File(selectedFile);
				this.fileBrowserActivityModel.creatingFolder = false;
				this.fileBrowserActivityModel.pendingShare = true; 
				String title = ResourceUtils.getString("file_browser_rename_file_title", activity);
				this.fileBrowserActivityModel.showCommonInput(title, fileToRename.getName());
			}
		}
	}
	
	/**
	 * Takes effect at the next showLibrary, which copies the value when it starts.
	 */
	public void setGroupBy(int groupByType) {
		this.groupByType = groupByType;
	}
	
	/**
	 * Shares only when exactly one entry is selected, then clears the selection.
	 */
	public void shareFiles() {
		List<String> selectedFiles = fileListAdapter.getSelectedPaths();
		if (selectedFiles != null && selectedFiles.size() == 1) {
			AppUtils.shareFile(selectedFiles.get(0), ResourceUtils.getString("app_name", activity), Intent.ACTION_SEND, activity, false);
			clearSelection();
		}
	}
	
	/**
	 * Runs a library search on a worker thread. The type picks an extension list; an unknown type
	 * ends the thread with nothing shown. The UI thread clears the list, picks the view mode,
	 * shows the wait spinner and pushes the type name into history; the worker then waits for
	 * storage roots and for that clear, searches each root and posts each result back. A last UI
	 * step sorts, filters and shows the count and total size.
	 */
	public void showLibrary(final String type, final boolean isRefresh) {
		setDoRetrievingAllFiles();
		canRetrieveFolders = false;
		currentTypeAll = type;
		// Copied now, so a setGroupBy during the search does not change how this search groups.
		final int groupByType2Use = groupByType;
		fileListAdapter.setRootMode(true);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				String tmpExtensions = null;
				String fileBrowserAllFilesTitle = null;
				boolean showGridView = false;
				if ("photo".equals(type)) {
					tmpExtensions = ",jpg,jpeg,gif,bmp,tif,tiff,png,jpe,bm,ras,rast,fif,flo,turbot,g3,ief,iefs,jfif,jfif-tbnl,jpe,jut,nap,naplps,pic,pict,jfif,x-png,mcf,dwg,dxf,svf,fpx,fpx,rf,rp,wbmp,xif,ras,dwg,dxf,svf,ico,art,jps,nif,niff,pcx,pct,pnm,pbm,pgm,pgm,ppm,qif,qti,qtif,rgb,tif,tiff,bmp,xbm,xbm,pm,xpm,xwd,xwd,xbm,xpm,";
					fileBrowserAllFilesTitle = ResourceUtils.getString("file_browser_photos_all_title", activity);
					// Photos and videos open as a grid only on first open; on a refresh neither
					// setGridView nor setListView is called, so the current mode stays.
					showGridView = !isRefresh;
				} else if ("music".equals(type)) {
					tmpExtensions = ",mp3,wav,aiff,aif,aifc,ogg,au,snd,it,funk,my,pfunk,pfunk,rmi,kar,mid,midi,mod,m2a,mp2,mpa,mpg,mpga,la,lma,s3m,tsi,tsp,qcp,voc,vox,snd,aif,aifc,aiff,au,gsd,gsm,jam,lam,mid,midi,mid,midi,mod,mp2,m3u,la,lma,ra,ram,rm,rmm,rmp,ra,rmp,rpm,sid,ra,vqf,vqe,vql,mjf,voc,xm,";
					fileBrowserAllFilesTitle = ResourceUtils.getString("file_browser_music_all_title", activity);
				} else if ("video".equals(type)) {
					tmpExtensions = ",mkv,mpeg,mpg,mp4,avi,asf,mov,qt,flv,swf,afl,avs,dl,fli,gl,m1v,m2v,mpa,mpe,moov,vdo,viv,vivo,rv,viv,vivo,vos,xdr,xsr,fmf,dl,dif,dv,fli,gl,isu,mjpg,asx,asx,avi,qtc,scm,movie,mv,";
					fileBrowserAllFilesTitle = ResourceUtils.getString("file_browser_movies_all_title", activity);
					showGridView = !isRefresh;
				} else if ("document".equals(type)) {
					tmpExtensions = ",pdf,odp,pps,ppt,pptx,ods,xls,xlsx,doc,docx,odt,rtf,txt,";
					fileBrowserAllFilesTitle = ResourceUtils.getString("file_browser_documents_all_title", activity);
				} 
				final boolean showGridView2Use = showGridView;
				final String extensions = tmpExtensions;
				if (extensions != null) {
			        // "0" until the UI runnable has cleared the list; the worker waits on it so
			        // that no result is added before the clear.
			        final StringBuilder finishedClear = new StringBuilder("0");
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								// If a stop arrives before this runs, nothing is cleared and
								// finishedClear stays "0"; the worker's wait loop then ends
								// through the stop check instead.
								if (!isStopRetrievingAllFiles()) {
									fileListAdapter.clearSelected();
									files.clear();
									unfilteredFiles = null;
									if (!isRefresh) {
										if (showGridView2Use) {
											setGridView(true);
										} else {
											setListView(true);
										}
									}
									showWait();
									updateFiles();
									currentPathNumberOfFiles.setText("");
									currentPathSize.setText("");
									pathHistoryFile.add(0, new File(type));
									updatePathHistoryAdapter();
									pathHistoryView.setSelection(0);
									finishedClear.setLength(0);
									finishedClear.append("1");
									updatePathHistoryAdapter();
								}
							} catch (Throwable t) {
							}
						}
					});
					internalDirs = FileTypes.getStorageFiles();
					// Up to 200 more tries 50 ms apart, about 10 seconds, before the search gives
					// up and returns.
					for (int i = 0; internalDirs == null && i < 200; i++) {
						try {
							Thread.sleep(50);
							internalDirs = FileTypes.getStorageFiles();
						} catch (Throwable t) {
						}
					}
					if (internalDirs == null) {
						return;
					}
					
					List<File> allDirs = new ArrayList<File>();
					allDirs.addAll(internalDirs);
					
					externalDirs = FileTypes.getExternalFiles();
					if (externalDirs != null) {
						allDirs.addAll(externalDirs);
					}
					double totalSize = 0.0;
					// wait until the UI thread has cleared the list, or skipped that for a stop
			        while (finishedClear.toString().equals("0") && !isStopRetrievingAllFiles()) {
			            try {
			                Thread.sleep(10);
			            } catch (Throwable t) {
			            }
			        }
					fileListAdapter.setRootMode(true);
					// The stop flag is checked before each root, so a stop takes effect between
					// roots, not during a findFiles call.
					for (int i = 0; i < allDirs.size() && !isStopRetrievingAllFiles(); i++) {
						if (groupByType2Use == GROUP_BY_FILE) {
							HashMap<String, Object> hash = FileTypes.findFiles(allDirs.get(i), extensions, false, true);
							final List<File> filesInPath = (List<File>)hash.get("files");
							if (filesInPath.size() > 0) {
								// totalSize adds the "size" each root's search reports, and the
								// final step shows it.
								totalSize += (Double)hash.get("size");
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										files.addAll(filesInPath);
										fileListAdapter.notifyDataSetChanged();
									}
								});
							}
						} else {
							HashMap<String, Object> hash = FileTypes.findFiles(allDirs.get(i), extensions, false, true);
							// In folder grouping each root with at least one match is added once,
							// as the root folder itself.
							if (hash.get("files") != null && ((List<File>)hash.get("files")).size() > 0) {
								totalSize += (Double)hash.get("size");
								final File path = allDirs.get(i);
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										files.add(path);
										fileListAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					}
					final double totalSize2USe = totalSize;
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// A search stopped by then leaves the wait spinner and the partial
							// list alone. Otherwise the list is sorted with no row kept first, the
							// filter is applied again, and the count is the number of entries left
							// after filtering, which in folder grouping is the number of roots.
							if (!isStopRetrievingAllFiles()) {
								hideWait();
								arrange(files, false);
								reapplyFilter();
								currentPathNumberOfFiles.setText(files.size() + currentPathFilesString);
								currentPathSize.setVisibility(View.VISIBLE);
								currentPathSize.setText(FileTypes.formatSize(totalSize2USe));
							}
						}
					});
					canRetrieveFolders = true;
					FileTypes.refresh(activity);
				}
			}
			
		}).start();
	}

	/**
	 * The new thread only posts a runnable, so all the work runs on the UI thread, and it waits on
	 * forSynchronizeApps while a scan in retrieveApps is still filling the lists. The apps always
	 * open as a grid in root mode and are sorted with sortMode; the size shown is appsSize for all
	 * apps, even when a filter hides some.
	 */
	public synchronized void showInstalledApps() {
		new Thread(new Runnable() {
			
			@Override
	        public void run() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							synchronized (forSynchronizeApps) {
								fileListAdapter.clearSelected();
								files.clear();
								unfilteredFiles = null;
								setGridView(true);
								// the apps have no parent row, whatever was shown before
								fileListAdapter.setRootMode(true);
								pathHistoryFile.add(0, new File("apps"));
								updatePathHistoryAdapter();
								pathHistoryView.setSelection(0);
								files.addAll(apps);
								sortFiles(files);
								reapplyFilter();
								fileListAdapter.notifyDataSetChanged();
								currentPathNumberOfFiles.setText(files.size() + currentPathFilesString);
								currentPathSize.setVisibility(View.VISIBLE);
								currentPathSize.setText(FileTypes.formatSize(appsSize));
							}
						} catch (Throwable t) {
							Logger.logError(className, "showApps", t);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Picks the starting folder: the last saved one if it still exists and can be read, else the
	 * data directory, else external storage.
	 */
	public void showFiles() {
		synchronized (forSynchronize) {
			File initialDir = null;
			String lastSelectedDirectory = SettingsManager2.getInstance().getPreference().getLastSelectedDirectory();
			if (lastSelectedDirectory != null) {
				File tmp = new File(lastSelectedDirectory);
				if (tmp.exists()) {
					initialDir = tmp;
				}
			}
			if (initialDir == null || !initialDir.canRead()) {
				initialDir = Environment.getDataDirectory();
				if (initialDir == null || !initialDir.canRead()) {
					initialDir = Environment.getExternalStorageDirectory();
				}
			}
			openPath(initialDir.getAbsolutePath(), false);
		}
	}

	/**
	 * Sets the stop flag first so that a running library search ends before anything else changes.
	 * A path that does not exist or cannot be read is matched against the virtual names; example:
	 * "/photo" opens the photo library, while a readable real folder at that path would be listed
	 * as a folder. A real folder is shown as a grid when it lies under the drawer's photos, movies
	 * or pictures path, and as a list otherwise.
	 */
	public synchronized void openPath(String dir, boolean refresh) {
		setStopRetrievingAllFiles();
		synchronized (forSynchronize) {
			File directory = new File(dir);
			if (!directory.exists() || !directory.canRead()) {
				// virtual paths for the "all files" views
				if (dir.equals("/photo")) {
					showLibrary("photo", refresh);
				} else if (dir.equals("/music")) {
					showLibrary("music", refresh);
				} else if (dir.equals("/video")) {
					showLibrary("video", refresh);
				} else if (dir.equals("/document")) {
					showLibrary("document", refresh);
				} else if (dir.equals("/apps")) {
					showInstalledApps();
				} else {
					ToastUtils.showLongToast(ResourceUtils.getString("file_directory_error", activity), activity);
				}
			} else {
				showWait();
				files.clear();
				unfilteredFiles = null;
				// Root mode off keeps entry 0, the parent row, out of sorting and filtering.
				fileListAdapter.setRootMode(false);
				currentTypeAll = null;
				FileBrowserDrawer fileBrowserDrawerModel = this.fileBrowserActivityModel.getDialog();
				boolean isProbablyMedia = dir.startsWith(fileBrowserDrawerModel.getPhotosPath()) || dir.startsWith(fileBrowserDrawerModel.getMoviesPath()) || dir.startsWith(fileBrowserDrawerModel.getPicturesPath());
				if (refresh) {
					// On a refresh the current view mode stays and the cleared list is shown at
					// once.
					updateFiles();
				} else {
					if (isProbablyMedia) {
						// A forced rebuild, so no selection is carried over into the new adapter.
						setGridView(true);
					} else {
						setListView(true);
					}
				}
				setPathHistory(dir);
				setFiles(dir);
				// The caller has already set unfilteredFiles to null, so setFilter takes its copy
				// of the full listing from the new files.
				reapplyFilter();
				updateFiles();
				hideSendFilesIcon(false);
			}
		}
	}

	/**
	 * Builds a new grid adapter when there is none, the current one is not a grid, or force is
	 * set. A rebuild without force carries the filtered selection over; root mode and filter are
	 * carried over in every rebuild, and the new adapter shares the same files list.
	 */
	public void setGridView(boolean force) {
		if (fileListAdapter == null || fileListAdapter.getViewMode() != 2 || force) {
			LinkedHashMap<String, File> selectedFiles = null;
			if (fileListAdapter != null && !force) {
				selectedFiles = fileListAdapter.getFilteredSelectedFiles();	
			}
			boolean isAllFiles = false;
			if (fileListAdapter != null) {
				isAllFiles = fileListAdapter.isAtRoot();
			}
			fileListAdapter = new FileListAdapter(files, 2, activity);
			fileListAdapter.setRootMode(isAllFiles);
			fileListAdapter.setFilter(filter);
			if (selectedFiles != null) {
				fileListAdapter.setSelectedFiles(selectedFiles);
			}
			fileBrowserFilesListRecyclerView = (RecyclerView)activity.findViewById(ResourceUtils.getViewId("fileBrowserFilesListRecycler", activity));
			int spanCount = 4;
			if (UiUtils.isLandscape(activity)) {
				spanCount = 6;
			}
			fileBrowserFilesListRecyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
			fileBrowserFilesListRecyclerView.setAdapter(fileListAdapter);
		}
	}
	
	/**
	 * Same rules as setGridView, with mode 1 and a LinearLayoutManager.
	 */
	public void setListView(boolean force) {
		if (fileListAdapter == null || fileListAdapter.getViewMode() != 1 || force) {
			LinkedHashMap<String, File> selectedFiles = null;
			if (fileListAdapter != null && !force) {
				selectedFiles = fileListAdapter.getFilteredSelectedFiles();	
			}
			boolean isAllFiles = false;
			if (fileListAdapter != null) {
				isAllFiles = fileListAdapter.isAtRoot();
			}
			fileListAdapter = new FileListAdapter(files, 1, activity);
			fileListAdapter.setRootMode(isAllFiles);
			fileListAdapter.setFilter(filter);
			if (selectedFiles != null) {
				fileListAdapter.setSelectedFiles(selectedFiles);
			}
			fileBrowserFilesListRecyclerView = (RecyclerView)activity.findViewById(ResourceUtils.getViewId("fileBrowserFilesListRecycler", activity));
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
			fileBrowserFilesListRecyclerView.setLayoutManager(linearLayoutManager);
	        fileBrowserFilesListRecyclerView.setAdapter(fileListAdapter);
		}
	}
	
	/**
	 * Goes back one place: the current entry is dropped, and if one remains it is removed too and
	 * reopened, so openPath puts it back at the front. Example: history [C, B, A] becomes [B, A]
	 * with B shown, and the result is true; history [A] becomes empty and the result is false.
	 */
	public boolean exitMode() {
		boolean isShown = false;
		if (pathHistoryFile.size() > 0) {
			pathHistoryFile.remove(0);
			if (pathHistoryFile.size() > 0) {
				fileListAdapter.clearSelected();
				hideSendFilesIcon(false);
				String currentDir = pathHistoryFile.get(0).getAbsolutePath();
				pathHistoryFile.remove(0);
				openPath(currentDir, false);
				isShown = true;
			}
			if (pathHistoryAdapter != null) {
				updatePathHistoryAdapter();
			}
		}
		return isShown;
	}

	/**
	 * INVISIBLE rather than GONE keeps the space of the current-path action in the layout.
	 */
	public void showSendFilesIcon() {
		fileBrowserSendFiles.setVisibility(View.VISIBLE);
		actionSendCurrentPath.setVisibility(View.INVISIBLE);
		actionGroupByFile.setVisibility(View.GONE);
		actionGroupByFolder.setVisibility(View.GONE);
		waitProgressBar.setVisibility(View.GONE);
	}
	
	public void showWait() {
		fileBrowserSendFiles.setVisibility(View.GONE);
		actionSendCurrentPath.setVisibility(View.GONE);
		actionGroupByFile.setVisibility(View.GONE);
		actionGroupByFolder.setVisibility(View.GONE);
		waitProgressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs under the adapter's lock; returns true only when there was a selection to clear, and
	 * only then refreshes the action bar.
	 */
	public boolean clearSelection() {
		synchronized (fileListAdapter.lock) {
			boolean isUnselected = false;
			if (fileListAdapter.getFilteredSelectedFiles().size() > 0) {
				isUnselected = true;
				fileListAdapter.clearSelectionAndRefresh();
				hideSendFilesIcon(false);
				updateVisibilityFileListActions();
			}
			return isUnselected;
		}
	}
	
	/**
	 * Each call adds the byte count of one copied chunk. Example: with 4,000,000 bytes to paste,
	 * chunks adding up to 1,000,000 set the bar to 25; the cap keeps it at 99 until the panel is
	 * hidden.
	 */
	@Override
	public void update(Object value) {
		sizeCopied += (Integer)value;
		double percent = sizeCopied * 100 / totalSize2Copy;
		int rounded = (int)Math.round(Math.ceil(Math.min((int)percent, 99)));
		copyProgress.setProgress(rounded);
	}
	
	/**
	 * Shows the current list from its top.
	 */
	public void updateFiles() {
		fileListAdapter.notifyDataSetChanged();
		scrollTop();
	}
	
	/**
	 * Sets the action bar to one of three states. Nothing selected and an empty clipboard hides it
	 * all. A clipboard that is not empty shows only paste and clear. A selection shows delete,
	 * shows rename only for exactly one entry, shows share only for one plain file, and hides copy
	 * and cut when the first selected entry is a folder; example: two selected files show delete,
	 * copy and cut.
	 */
	public void updateVisibilityFileListActions() {	
		List<String> selectedFiles = fileListAdapter.getSelectedPaths();
		int numSelectedFiles = selectedFiles.size();
		if (numSelectedFiles <= 0 && filesInClipboard.size() <= 0) {
			fileListActions.setVisibility(View.GONE);
			deleteFileButton.setVisibility(View.GONE);
			renameFileButton.setVisibility(View.GONE);
			shareFileButton.setVisibility(View.GONE);
			copyFileButton.setVisibility(View.GONE);
			cutFileButton.setVisibility(View.GONE);
			pasteFileButton.setVisibility(View.GONE);
			clearClipboardFileButton.setVisibility(View.GONE);
		} else {
			File f = null;
			if (numSelectedFiles > 0) {
				f = new File(selectedFiles.get(0));
			}
			fileListActions.setVisibility(View.VISIBLE);
			if (filesInClipboard.size() == 0) {
				deleteFileButton.setVisibility(View.VISIBLE);
				if (numSelectedFiles != 1) {
					renameFileButton.setVisibility(View.GONE);
					shareFileButton.setVisibility(View.GONE);
				} else {
					renameFileButton.setVisibility(View.VISIBLE);
					// f is set here, because exactly one entry is selected.
					if (f.isDirectory()) {
						shareFileButton.setVisibility(View.GONE);
					} else {
						shareFileButton.setVisibility(View.VISIBLE);
					}
				}
				if (f != null && f.isDirectory()) {
					copyFileButton.setVisibility(View.GONE);
					cutFileButton.setVisibility(View.GONE);
					shareFileButton.setVisibility(View.GONE);
				} else {
					copyFileButton.setVisibility(View.VISIBLE);
					cutFileButton.setVisibility(View.VISIBLE);
				}
				pasteFileButton.setVisibility(View.GONE);
				clearClipboardFileButton.setVisibility(View.GONE);
			} else {
				deleteFileButton.setVisibility(View.GONE);
				renameFileButton.setVisibility(View.GONE);
				shareFileButton.setVisibility(View.GONE);
				copyFileButton.setVisibility(View.GONE);
				cutFileButton.setVisibility(View.GONE);
				pasteFileButton.setVisibility(View.VISIBLE);
				clearClipboardFileButton.setVisibility(View.VISIBLE);
			}
		}
		setSelectionInfo();
	}
	/**
	 * Library and app views are sorted whole; the label of a TaggedFile is what a name sort uses.
	 */
	private void sortFiles(List<File> list) {
		FileTypes.sortFiles(list, sortMode, true);
	}

	/**
	 * Sorts a listing in place with folders before files. keepFirst keeps entry 0, the parent
	 * entry of a folder listing, where it is.
	 */
	private void arrange(List<File> list, boolean keepFirst) {
		File first = null;
		List<File> directories = new ArrayList<>();
		List<File> plainFiles = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			if (i == 0 && keepFirst) {
				first = list.get(i);
			} else if (list.get(i).isDirectory()) {
				directories.add(list.get(i));
			} else {
				plainFiles.add(list.get(i));
			}
		}
		sortFiles(directories);
		sortFiles(plainFiles);
		// The list is cleared and refilled in place, so an adapter sharing it sees the new order;
		// a kept first entry may be the null placed at the filesystem root.
		list.clear();
		if (keepFirst) {
			list.add(first);
		}
		list.addAll(directories);
		list.addAll(plainFiles);
	}

	/**
	 * Called after a listing is rebuilt so that an active filter narrows the new one.
	 */
	private void reapplyFilter() {
		if (!Strings.isBlank(filter)) {
			setFilter(filter);
		}
	}

	/**
	 * Clears the selection and hides the send action before the drawer opens another place.
	 */
	public void prepareNavigation() {
		fileListAdapter.clearSelected();
		hideSendFilesIcon(false);
	}

	/**
	 * With a filter on, the full copy is sorted and the filter applied again so that the matches
	 * follow the new order; otherwise the shown list is sorted. Outside root mode the parent row
	 * stays first. Before loadFiles only the mode is stored.
	 */
	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
		if (files == null || fileListAdapter == null) {
			return;
		}
		if (unfilteredFiles != null) {
			arrange(unfilteredFiles, !fileListAdapter.isAtRoot());
			setFilter(filter);
		} else {
			arrange(files, !fileListAdapter.isAtRoot());
			fileListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps only the entries whose shown name, upper-cased, contains the filter; a blank filter
	 * brings back the whole listing. The parent entry of a folder is left out while filtering.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
		if (files == null || fileListAdapter == null) {
			return;
		}
		fileListAdapter.setFilter(filter);
		// The first filter that is not blank copies the full listing into unfilteredFiles; a blank
		// filter with nothing copied only refreshes the adapter.
		if (unfilteredFiles == null) {
			if (Strings.isBlank(filter)) {
				fileListAdapter.notifyDataSetChanged();
				return;
			}
			unfilteredFiles = new ArrayList<>(files);
		}
		files.clear();
		if (Strings.isBlank(filter)) {
			files.addAll(unfilteredFiles);
			unfilteredFiles = null;
		} else {
			// Outside root mode the scan starts at 1, which leaves the parent row out of the
			// matches.
			for (int i = fileListAdapter.isAtRoot() ? 0 : 1; i < unfilteredFiles.size(); i++) {
				File f = unfilteredFiles.get(i);
				String name = f instanceof TaggedFile ? ((TaggedFile) f).getTag() : f.getName();
				// Example: filter "MP3" keeps "song.mp3", whose upper-cased name is "SONG.MP3"; an
				// entry whose name or tag is null is never kept.
				if (name != null && name.toUpperCase().contains(filter)) {
					files.add(f);
				}
			}
		}
		updateFiles();
		updateVisibilityFileListActions();
	}

	/**
	 * Saves the sort order and view type of the category shown: a library, the apps or the
	 * Download folder, under the same preferences as the category screen. A plain folder has no
	 * category and saves nothing.
	 */
	public void saveOptions() {
		// Virtual history entries have paths such as "photo" or "apps", which match the names
		// below; the Download folder is recognised by its absolute path.
		String category = pathHistoryFile.size() > 0 ? pathHistoryFile.get(0).getPath() : null;
		if (category != null && category.equals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
			category = "downloads";
		}
		Preference preference = SettingsManager2.getInstance().getPreference();
		int viewType = getViewType();
		if ("photo".equals(category)) {
			preference.setOrderTypePhoto(sortMode);
			preference.setViewTypePhoto(viewType);
		} else if ("music".equals(category)) {
			preference.setOrderTypeAudio(sortMode);
			preference.setViewTypeAudio(viewType);
		} else if ("video".equals(category)) {
			preference.setOrderTypeVideo(sortMode);
			preference.setViewTypeVideo(viewType);
		} else if ("document".equals(category)) {
			preference.setOrderTypeDocument(sortMode);
			preference.setViewTypeDocument(viewType);
		} else if ("downloads".equals(category)) {
			preference.setOrderTypeDownload(sortMode);
			preference.setViewTypeDownload(viewType);
		} else if ("apps".equals(category)) {
			preference.setOrderTypeApk(sortMode);
			preference.setViewTypeApk(viewType);
		} else {
			return;
		}
		SettingsManager2.getInstance().save();
	}

	/**
	 * Shows or hides the sort and view toolbar row and keeps the choice in the settings.
	 */
	public void toggleToolbar() {
		View toolbarLineContainer = activity.findViewById(ResourceUtils.getViewId("toolbarLineContainer", activity));
		boolean show = toolbarLineContainer.getVisibility() != View.VISIBLE;
		toolbarLineContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		SettingsManager2.getInstance().getSettings().setShowFileManagerToolbar(show);
		SettingsManager2.getInstance().save();
	}

	@Override
	public void onItemSelected(String path, boolean refresh) {
		// A place chosen through the listener opens exactly as through openPath.
		openPath(path, refresh);
	}

	@Override
	public void onStateChanged(boolean keepCurrentPathAction) {
		// Passes the flag through to hideSendFilesIcon.
		hideSendFilesIcon(keepCurrentPathAction);
	}

	@Override
	public void onConfirm() {
		// Shows the send-files action in place of the current-path action.
		showSendFilesIcon();
	}

	@Override
	public void onRefresh() {
		// Refreshes the action bar and the selection info after the adapter reports a change.
		updateVisibilityFileListActions();
	}

	/**
	 * A new selection starts: what was waiting in the clipboard is dropped.
	 */
	@Override
	public void onClose() {
		clearClipboard();
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onCancel() {
	}
}
