/*
 * Drives the file browser screen by wiring layout views and a popup menu to a FileUtils instance,
 * which holds the listing, selection, clipboard, filter and sort state. init reads the launching
 * intent, creates the helpers and defers setupViews to a later pass of the UI thread. setupViews
 * binds the buttons, then defers drawer setup and the first file load in the same way. Clicks are
 * routed by the view's resource entry name through onButtonClick, and menu picks through
 * onMenuItemClick. A shared text-input panel serves both folder creation and rename confirmation,
 * chosen by the creatingFolder flag, and sharing either broadcasts to online devices or starts
 * ShareListenerActivity.
 */
package net.telrovex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;

import app.files.ExternalStorage;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import app.filebrowser.FileBrowserDrawer;
import app.filebrowser.FileUtils;
import net.telrovex.keepalive.KeepAliveManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileBrowserController implements PopupMenu.OnMenuItemClickListener {

    /**
     * Created in init and null until then, which is why handleBack null-checks it before use.
     */
    FileUtils fileManager;
    /**
     * When true, cancelling the input panel also clears the selection; createNewFolder sets it to
     * false.
     */
    public boolean pendingShare;
    /**
     * Chooses what the input panel's OK button does: true creates a folder from the typed name,
     * false confirms a rename through fileManager.
     */
    public boolean creatingFolder;
    /**
     * Looked up in init, so isCommonInputVisible reports false before that.
     */
    private View commonInputLayout;
    private FileBrowserDrawer dialog;
    /**
     * Start directory taken from the intent's path extra; it may be null and is passed as is to
     * loadFiles.
     */
    String path;
    // 1 and 2 sort by name, 3 and 4 sort by time
    private int sortMode;
    /**
     * When non-blank, share actions first try a broadcast to the online ids found for this device.
     */
    private String deviceId;
    /**
     * Shown in the receiver label only when non-blank.
     */
    private String deviceName;
    /**
     * Wraps popupMenu's menu so its icons are forced visible; it is built in showMenu and
     * displayed by updateMenu.
     */
    private MenuPopupHelper menuPopup;
    private PopupMenu popupMenu;
    private Drawable iconSortByName;
    private Drawable iconSortByNameAsc;
    private Drawable iconSortByNameDesc;
    private Drawable iconSortByTime;
    private Drawable iconSortByTimeAsc;
    private Drawable iconSortByTimeDesc;    
    private Drawable iconList;
    private Drawable iconGrid;    
    private ImageButton viewTypeButton;
    private ImageButton orderByNameButton;
    private ImageButton orderByTimeButton;
    private AppCompatEditText filterEditText;
    private final String tag = FileBrowserController.class.getName();
    /**
     * Used only as a monitor, so one share's list building and sending finishes before another
     * starts.
     */
    private final StringBuilder shareLock = new StringBuilder(0);

    FileBrowserActivity activity;
	
    private void sendFiles(List<String> files) {
        fileManager.clearSelection();
        Intent intent = new Intent(activity, ShareListenerActivity.class);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        ArrayList<Uri> uris = new ArrayList<>();
        for (String file : files) {
            uris.add(Uri.parse(file));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        activity.startActivity(intent);
    }

    /**
     * The left drawable also marks state: a close icon while a non-blank filter is applied, the
     * filter-list icon otherwise. The touch listener treats taps on it as a clear.
     */
    private void updateFilterIcon( final String filter) {
        if ( !Strings.isBlank(filter)) {
            filterEditText.setCompoundDrawablesWithIntrinsicBounds( ResourceUtils.getDrawableId("close", activity), 0, 0, 0);
        } else {
        	filterEditText.setCompoundDrawablesWithIntrinsicBounds( ResourceUtils.getDrawableId("filter_list", activity), 0, 0, 0);
        }
    }
    
    /**
     * Upper-cases and then trims the field text, so " mp3 " reaches fileManager as "MP3", then
     * updates the icon to match.
     */
    private void applyFilter() {
    	String filterValue = filterEditText.getText().toString();
    	if ( filterValue != null) {
    		filterValue = filterValue.toUpperCase().trim();
    	}
    	fileManager.setFilter(filterValue);
    	updateFilterIcon(filterValue);
    }
    
    /**
     * Runs on the UI thread from init's posted runnable, after readIntent has set deviceName and
     * fileManager exists. The icons and the three toolbar buttons must be assigned before
     * ViewLoader starts, because its posted task calls updateSortIcons, which reads them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
    	// Kept in a local because showMenu anchors the popup to it at the end.
    	View menuButton = activity.findViewById(ResourceUtils.getViewId("actionFileBrowserMenu", activity));
    	// setButtonClickListener skips null views, so the layout may omit any of these ids.
    	setButtonClickListener(menuButton);
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionFileBrowserDrawer", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionFileBrowserClose", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionSendCurrentPath", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionSendFiles", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("deleteFileButton", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("renameFileButton", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("copyFileButton", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("cutFileButton", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("pasteFileButton", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("clearClipboardFileButton", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("shareFileButton", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionCommonInputOk", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionCommonInputCancel", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionGroupByFile", activity)));
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionGroupByFolder", activity)));
    	
        // These three buttons are kept in fields because updateSortIcons swaps their images.
        viewTypeButton = activity.findViewById(ResourceUtils.getViewId("toolbarViewType", activity));
    	setButtonClickListener(viewTypeButton);
        orderByNameButton = activity.findViewById(ResourceUtils.getViewId("toolbarOrderTypeByName", activity));
    	setButtonClickListener(orderByNameButton);    	
        orderByTimeButton = activity.findViewById(ResourceUtils.getViewId("toolbarOrderTypeByTime", activity));
    	setButtonClickListener(orderByTimeButton);    	
        
    	// The receiver row appears only when the intent named a device.
    	if ( !Strings.isBlank( deviceName)) { 
    		activity.findViewById(ResourceUtils.getViewId("receiverNameContainer", activity)).setVisibility(View.VISIBLE);
    		TextView receiverName = activity.findViewById(ResourceUtils.getViewId("receiverName", activity));
    		receiverName.setText( deviceName);
    	}
    	
        // All icons are loaded once here, and updateSortIcons only switches between them.
        iconSortByName = activity.getResources().getDrawable( ResourceUtils.getDrawableId("sort_by_name", activity));
        iconSortByNameAsc = activity.getResources().getDrawable( ResourceUtils.getDrawableId("sort_by_name_asc", activity));
        iconSortByNameDesc = activity.getResources().getDrawable( ResourceUtils.getDrawableId("sort_by_name_desc", activity));
        iconSortByTime = activity.getResources().getDrawable( ResourceUtils.getDrawableId("sort_by_time", activity));
        iconSortByTimeAsc = activity.getResources().getDrawable( ResourceUtils.getDrawableId("sort_by_time_asc", activity));
        iconSortByTimeDesc = activity.getResources().getDrawable( ResourceUtils.getDrawableId("sort_by_time_desc", activity));
        iconList = activity.getResources().getDrawable( ResourceUtils.getDrawableId("list", activity));
        iconGrid = activity.getResources().getDrawable( ResourceUtils.getDrawableId("grid", activity));
        
    	setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("filterSearch", activity)));
    	filterEditText = (AppCompatEditText)activity.findViewById(ResourceUtils.getViewId("filterEditText", activity));    	
    	// With a key event, DONE or an Enter key-down applies the filter; without one, only
    	// IME_ACTION_NEXT does. Returning true marks the action as consumed.
    	filterEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isActionPerformed = false;
                if (event != null) {
                	if (	actionId == EditorInfo.IME_ACTION_DONE || 
                			(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                	) {
	                	AppUtils.hideKeyboard( activity);
	                	applyFilter();
	                	isActionPerformed = true;
                	}
                } else {
            		if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    	AppUtils.hideKeyboard( activity);
                    	applyFilter();
                    	isActionPerformed = true;
            		}
                }
                return isActionPerformed;	
            }
    	});
    	
    	filterEditText.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only an ACTION_UP over non-blank text can clear. The tap's x is compared with
                // the left drawable's width, and returning false otherwise lets normal editing go
                // on.
                if (event.getAction() == MotionEvent.ACTION_UP && !Strings.isBlank(filterEditText.getText().toString())) {
                    // a tap on the left compound drawable clears the filter
                    if (event.getX() <= filterEditText.getCompoundDrawables()[ 0].getBounds().width()) {
                    	clearFilter();
                        return true;
                    }
                }
                return false;
            }
        });  	
    	
    	// Keeps the field from holding focus right after setup.
    	filterEditText.clearFocus();

    	SettingsManager2 sm = SettingsManager2.getInstance();
        // The toolbar row stays in its layout state unless the saved setting asks to show it.
        if (sm.getSettings().isShowFileManagerToolbar()) {
        	activity.findViewById(ResourceUtils.getViewId("toolbarLineContainer", activity)).setVisibility(View.VISIBLE);
        }
    	// This thread and the ViewLoader thread do no work themselves; they only post back to the
    	// UI thread. Drawer setup and the first load therefore run after setupViews returns, in
    	// either order.
    	new Thread( new Runnable() {        		
            @Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.init(activity);
					}
				});
            }
    	}).start();

    	new Thread( new ViewLoader(this, this)).start();

        // Builds the popup now so updateMenu can display it later.
        showMenu(menuButton);
	}

    /**
     * Only the button of the active sort family shows a direction icon: 1 gives name-desc, 2
     * name-asc, 3 time-desc and 4 time-asc, while the other button keeps its neutral icon. For
     * example, with sortMode 3 the time button shows time-desc and the name button the plain name
     * icon. View type 2 shows the list icon, 1 the grid icon, and any other value clears the
     * image.
     */
    final void updateSortIcons() {
        Drawable sortTimeIcon;
    	if ( sortMode == 3) {
    		sortTimeIcon = iconSortByTimeDesc;
    	} else if ( sortMode == 4) {
    		sortTimeIcon = iconSortByTimeAsc;
    	} else {
    		sortTimeIcon = iconSortByTime;
    	}
    	orderByTimeButton.setImageDrawable( sortTimeIcon);
    	
        Drawable sortNameIcon;
    	if ( sortMode == 1) {
    		sortNameIcon = iconSortByNameDesc;
    	} else if ( sortMode == 2) {
    		sortNameIcon = iconSortByNameAsc;
    	} else {
    		sortNameIcon = iconSortByName;
    	}
    	orderByNameButton.setImageDrawable( sortNameIcon);

        Drawable viewTypeIcon = null;
        int viewType = fileManager.getViewType();
        if ( viewType == 2) {
        	viewTypeIcon = iconList;
        } else if ( viewType == 1) {
        	viewTypeIcon = iconGrid;
        }
    	viewTypeButton.setImageDrawable( viewTypeIcon);
    }

    /**
     * resetFilter empties the field first, so applyFilter then sends an empty string to
     * fileManager.
     */
    private void clearFilter() {
    	resetFilter();
    	applyFilter();
    	filterEditText.clearFocus();
        AppUtils.hideKeyboard( activity);
    }

    /**
     * Used by the close button and after a successful broadcast share.
     */
    private void close() {
        activity.finish();
    }

    /**
     * Runs from the input panel's OK when creatingFolder is set, and checks the directory again
     * because createNewFolder's check ran before the panel opened. An existing name, or an empty
     * one, which resolves to the directory itself, gives the exists toast. Any failed check or
     * thrown error ends in the error toast.
     */
    private void createFolder() {
        File path = fileManager.getCurrentDir();
        if (path != null && path.exists() && path.canWrite() && path.canRead()) {
	        try {
		    	TextView inputText = activity.findViewById(ResourceUtils.getViewId("commonInputText", activity));
		    	String folderName = inputText.getText().toString();
		        File folder = new File( path, folderName);
		        if (folder.exists()) {
		            ToastUtils.showLongToast(ResourceUtils.getString("file_browser_create_folder_exist", activity), activity);
		            return;
		        }
		        // The refresh follows mkdir so the listing is reloaded with the new folder.
		        folder.mkdir();
		        fileManager.refresh();
		        return;
	        } catch ( Throwable e) {
	        	Logger.logError(tag, "createFolder", e);
	        }
        }
        ToastUtils.showLongToast(ResourceUtils.getString("file_browser_create_folder_error", activity), activity);
    }    

    /**
     * Only builds the popup. It inflates the menu resource, routes picks to onMenuItemClick and
     * wraps the menu in a MenuPopupHelper with forced icons. The MenuBuilder cast and the helper
     * are restricted appcompat API, hence the suppression.
     */
    @SuppressLint("RestrictedApi")
    private void showMenu( View button) {
        popupMenu = new PopupMenu( activity, button);
        Menu popupMenuRef = popupMenu.getMenu();
        Menu menuRef = popupMenuRef;
        int menuId = ResourceUtils.getMenuId("file_browser_menu", activity);
        popupMenu.getMenuInflater().inflate(menuId, menuRef);
        popupMenu.setOnMenuItemClickListener(this);
        menuPopup = new MenuPopupHelper( activity, (MenuBuilder) popupMenuRef, button);
        menuPopup.setForceShowIcon( true);
    }

    /**
     * First step of folder creation. It checks that the current directory exists and is readable
     * and writable, then sets creatingFolder so OK goes to createFolder. It also clears
     * pendingShare so cancel keeps the selection, and opens the panel with an empty name.
     */
    private void createNewFolder() {
    	try {
	        File path = fileManager.getCurrentDir();
	        if (path != null && path.exists() && path.canWrite() && path.canRead()) {
	            creatingFolder = true;
	            pendingShare = false;
	            String title = ResourceUtils.getString("file_browser_create_folder_title", activity);
	            showCommonInput(title, "");
		        
	        } else {
	            ToastUtils.showLongToast(ResourceUtils.getString("file_browser_create_folder_error", activity), activity);
	        }
    	} catch( Throwable e) {
    		Logger.logError(tag, "createNewFolder", e);
            ToastUtils.showLongToast(ResourceUtils.getString("file_browser_create_folder_error", activity), activity);    		
    	}
    }

    /**
     * createNewFile returns false rather than throwing when .nomedia already exists, so a repeat
     * only refreshes. An IOException or a failed directory check shows the error toast.
     */
    private void createNomediaFile() {
    	try {
	        File path = fileManager.getCurrentDir();
	        if (path != null && path.exists() && path.canWrite() && path.canRead()) {
	            File nomediaFile = new File( path, ".nomedia");
	            nomediaFile.createNewFile();
		        fileManager.refresh();
	        } else {
	            ToastUtils.showLongToast(ResourceUtils.getString("file_browser_create_nomedia_error", activity), activity);
	        }
    	} catch( Throwable e) {
    		Logger.logError(tag, "createNomediaFile", e);
            ToastUtils.showLongToast(ResourceUtils.getString("file_browser_create_nomedia_error", activity), activity);    		
    	}
    }    
    
    /**
     * getStringExtra gives null for an absent extra, and openFileBrowser sets only deviceId and
     * deviceName, so path stays null on that route. Errors are both logged and shown.
     */
    private void readIntent() {
    	try {
            Intent intent = activity.getIntent();
            if (intent != null) {
            	deviceId = intent.getStringExtra("deviceId");
            	deviceName = intent.getStringExtra("deviceName");
            	path = intent.getStringExtra( "path");
            }
    	} catch( Throwable e) {
    		Logger.logError( tag, "getIntent", e);
    		Logger.showError(tag, "getIntent", activity, e);
    	}
    }    

    /**
     * The panel's OK comes here whenever creatingFolder is false.
     */
    private void confirmInput() {
        fileManager.confirmRename();
    }    
    
    /**
     * Each click resolves the view's resource entry name and dispatches on it, so layout ids must
     * match the literals in onButtonClick. A view without an id makes getResourceEntryName throw;
     * that error, like any handler error, is logged and not rethrown.
     */
    public void setButtonClickListener( View view) {
    	if ( view != null) {
	    	view.setOnClickListener( new View.OnClickListener() {   
	            @Override
				public void onClick(View view) {
	            	try {
		            	String buttonId = view.getResources().getResourceEntryName( view.getId());
		            	onButtonClick( view, buttonId);		            	  
	            	} catch( Throwable e) {
	            		Logger.logError( tag, "setOnButtonClick", e);
	            	}
	            }
	    	}); 
    	}
    }

    /**
     * The caller sets the flags that decide what OK does before calling this.
     */
    public void showCommonInput( String title, String text) {    	
    	String titleViewId = "commonInputTitle";
    	TextView titleView = activity.findViewById(ResourceUtils.getViewId( titleViewId, activity));
    	titleView.setText(title);    	
    	String textField = "commonInputText";
        TextView textFieldView = activity.findViewById(ResourceUtils.getViewId(textField, activity));
        textFieldView.setText(text);
        textFieldView.requestFocus();
        commonInputLayout.setVisibility(View.VISIBLE);
    }

    @SuppressLint("RestrictedApi")
    public void updateMenu() {
        if ( fileManager.getViewType() == 1) {
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionGridView", activity)).setVisible( true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionListView", activity)).setVisible( false);
        } else if ( fileManager.getViewType() == 2) {
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionListView", activity)).setVisible( true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionGridView", activity)).setVisible( false);
        }
        menuPopup.show();    	
    }
  
    /**
     * Dispatches on buttonId alone; a null view is looked up from that id.
     */
    public void onButtonClick(View view, String buttonId) {
    	if ( view == null) {
    		view = activity.findViewById(ResourceUtils.getViewId( buttonId, activity));
    	}
    	if ("actionFileBrowserDrawer".equals(buttonId)) {
    		dialog.openDrawer();
        } else if ("actionFileBrowserMenu".equals(buttonId)) {
            updateMenu();
            
        } else if ( "actionFileBrowserClose".equals(buttonId)) {
        	close();
        	
        } else if ("deleteFileButton".equals(buttonId)) {
        	fileManager.deleteSelected();
        } else if ("renameFileButton".equals(buttonId)) {
        	fileManager.renameSelected();
        } else if ("copyFileButton".equals(buttonId)) {
        	fileManager.copySelected();
        } else if ("cutFileButton".equals(buttonId)) {
        	fileManager.cutSelected();
        } else if ("pasteFileButton".equals(buttonId)) {
        	fileManager.pasteFile();
        } else if ( "clearClipboardFileButton".equals(buttonId)) {
        	fileManager.clearClipboard();            
        } else if ( "shareFileButton".equals(buttonId)) {
        	fileManager.shareFiles();   
        	
        } else if ( "actionCommonInputOk".equals(buttonId)) {
        	if ( creatingFolder) {
        		createFolder();
        	} else {
        		confirmInput();
        	}        	
        	// The panel is hidden after either action returns.
        	hideCommonInput();
        } else if ( "actionCommonInputCancel".equals(buttonId)) {
        	hideCommonInput();
        	// Cancelling while a share is pending also drops the selection.
        	if ( pendingShare) {
        		fileManager.clearSelection();
        	}
        	
        } else if ( "actionGroupByFile".equals(buttonId)) {
        	fileManager.setGroupBy( 1);
        	fileManager.refresh();            
        } else if ( "actionGroupByFolder".equals(buttonId)) {
        	fileManager.setGroupBy( 2);
        	fileManager.refresh();            
        	
        } else if ( "actionSendCurrentPath".equals(buttonId) || "actionSendFiles".equals(buttonId)) {
        	// shareLock is held for the whole build-and-send.
        	synchronized(shareLock) {
	        	List<String> files = null;
	        	if ( "actionSendCurrentPath".equals(buttonId)) {
	        		files = new ArrayList<String>();
	        		files.add( "file://" + fileManager.getCurrentPath());
	        	} else if ( "actionSendFiles".equals(buttonId)) {
	                files = fileManager.getSelectedFiles();	        		
	        	}
	            // With a device set, its online ids are looked up first. A non-empty list is
	            // broadcast, then the selection is cleared, the screen closes and the method
	            // returns. An empty list only shows a toast and falls through to the normal share
	            // intent, as a blank deviceId does.
	            if ( !Strings.isBlank(deviceId)) {
	            	List<String> deviceIds = ShareController.getOnlineDeviceIds( deviceId);
	            	if ( deviceIds.size() != 0) {
	            		ShareController.sendFilesViaBroadcast( deviceIds, files, activity);
	            		fileManager.clearSelection();
                        close();
                        return;
	            	} else {
	            		ToastUtils.showLongToast( ResourceUtils.getString("share_listener_no_suitable_device_found", activity), activity);
	            	}
	            }
	        	sendFiles( files);
        	}

        } else if ( "toolbarViewType".equals(buttonId)) {
        	// View type 1 calls setGridView and any other value calls setListView, both with
        	// false; updateSortIcons then updates the view-type icon.
        	if ( fileManager.getViewType() == 1) {
        		fileManager.setGridView(false);
        	} else {
        		fileManager.setListView(false);
        	}
        	updateSortIcons();
        } else if ( "toolbarOrderTypeByName".equals(buttonId)) {
            // Name taps alternate between 1 and 2, and from a time mode the first tap gives 1. For
            // example, mode 3, tap name → 1, tap again → 2.
            if ( sortMode == 1) {
            	sortMode = 2;
            } else {
            	sortMode = 1;
            }
            // The mode is written to fileManager and saved before the icons follow it.
            fileManager.setSortMode( sortMode);
            fileManager.saveOptions();
            updateSortIcons();
        } else if ( "toolbarOrderTypeByTime".equals(buttonId)) {
            // Time taps alternate between 4 and 3, and from a name mode the first tap gives 4.
            if ( sortMode == 4) {
            	sortMode = 3;
            } else {
            	sortMode = 4;
            }
            fileManager.setSortMode( sortMode);
            fileManager.saveOptions();
            updateSortIcons();
            
        } else if ( "filterSearch".equals(buttonId)) {
        	applyFilter();
            AppUtils.hideKeyboard( activity);        
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionRefreshFolder", activity)) {
        	// resetFilter runs first so that applyFilter reads the emptied field after the
        	// refresh.
        	resetFilter();
        	fileManager.clearSelection();
        	fileManager.refresh();
        	applyFilter();
        	return true;
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionCreateFolder", activity)) {
            createNewFolder();
            return true;
        	
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionCreateNomedia", activity)) {
        	fileManager.clearSelection();
            createNomediaFile();
            return true;
            
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionListView", activity)) {
            fileManager.setListView( false);
            updateSortIcons();
            return true;
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionGridView", activity)) {
            fileManager.setGridView( false);
            updateSortIcons();
            return true;
            
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionToolbar", activity)) {
            // The icons are updated before the toolbar is toggled.
            updateSortIcons();
            fileManager.toggleToolbar();
            return true;
        }
        return false;
    }  
    
    /**
     * Null until init reaches its setup branch.
     */
    public FileBrowserDrawer getDialog() {
        return dialog;
    }    
    
    /**
     * Null until init reaches its setup branch.
     */
    public FileUtils getFileManager() {
        return fileManager;
    }    
    
	public void hideCommonInput() {
		commonInputLayout.setVisibility(View.GONE);
	}

	/**
	 * A restricted device gets only the locked screen. The setup branch runs when hasAppAccess is
	 * false and either isLegacyStorage or hasLegacyAccess is false. Otherwise requestAccess is
	 * called and no helpers are built, which leaves fileManager, dialog and commonInputLayout
	 * null.
	 */
	public void init(FileBrowserActivity activity) {
		this.activity = activity;
		if ( DeviceUtils.isRestricted()) {
			DeviceUtils.showLockedScreen(activity);
			return;
		}
		if ( !DeviceUtils.hasAppAccess(activity) && (!DeviceUtils.isLegacyStorage() || !DeviceUtils.hasLegacyAccess(activity))) {
			KeepAliveManager.getInstance().ensureRunning(activity);
	        // readIntent must come before setupViews, which reads deviceName; the posted
	        // setupViews runs only after init returns.
	        readIntent();
	        ExternalStorage.resetResolved();
	        dialog = new FileBrowserDrawer();
	        this.fileManager = new FileUtils();
	        // Mode 1 is pushed to fileManager before the first load.
	        sortMode = 1;
	        fileManager.setSortMode( sortMode);
	        commonInputLayout = activity.findViewById(ResourceUtils.getViewId("commonInputLayout", activity));
	    	new Thread( new Runnable() {        		
	            @Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setupViews();
						}
					});
	            }
	    	}).start();
			return;
		}
		DeviceUtils.requestAccess(activity);
	}

    /**
     * False until commonInputLayout has been looked up.
     */
    public boolean isCommonInputVisible() {
        return commonInputLayout == null ? false :
        		(commonInputLayout != null && commonInputLayout.getVisibility() == View.VISIBLE);
    }	

	/**
	 * Handles back in priority order, and each step returns true once it consumes the key. The
	 * order is: selection mode (consumed with no other action), visible input panel, open drawer,
	 * non-blank filter, a clearSelection that reports true, then exitMode. Any thrown error, such
	 * as filterEditText still being null before setupViews, returns false.
	 */
	public boolean handleBack( int keyCode, KeyEvent event) {
		try {
	        if (fileManager != null && fileManager.isSelectionMode()) {
	        	return true;
	        }
	        
	        if (isCommonInputVisible()) {
	        	hideCommonInput();
	        	return true;
	        }        
	        
	        if (dialog != null && dialog.isDrawerOpen()) {
	            dialog.closeDrawer();
	            return true;
	        }

	        if ( !Strings.isBlank(filterEditText.getText().toString())) {
	        	clearFilter();
	        	return true;
	        }	        

	        if (fileManager != null && fileManager.clearSelection()) {
	        	return true;
	        }
	        
	        if (fileManager != null && fileManager.exitMode()) {
	        	return true;
	        }
		} catch (Throwable e) {
		}
		return false;
    }	
	
    /**
     * Does not call setFilter, so callers follow with applyFilter when the listing must change.
     */
    public void resetFilter() {
    	filterEditText.setText(null);
    	updateFilterIcon( null);    	
    }	
}
