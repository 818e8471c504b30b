/*
 * Static entry points for the file browser. One starts FileBrowserActivity with device extras; the
 * other shows a FileSelector dialog and blocks the calling thread until the dialog reports a
 * result. Failures are logged, and selectFile also shows them and returns null.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import app.util.Logger;
import net.telrovex.file.FileSelector;

import java.io.File;

public final class FileBrowserLauncher {	
	
    private final static String TAG = "net.telrovex.activity.l";    
	
    public static void openFileBrowser( String deviceId, String deviceName, Activity activity) {
    	try {
            Intent intent = new Intent(activity, FileBrowserActivity.class);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("deviceName", deviceName);
            activity.startActivity(intent);
    	} catch( Throwable e) { 
    		Logger.logError( TAG, "openFileBrowser", e);
    	}
    }
	
    /**
     * Must run off the UI thread, because the dialog is posted there and this thread polls every
     * 100 ms until the listener fills the buffer. A missing or unreadable path falls back to the
     * data directory, then to external storage. Returns the absolute path, or -1 for a null
     * selection or an interruption.
     */
    public static String selectFile( final String path, final Activity activity, final boolean directoryIsTarget, final boolean filterDirs) {
    	try {
	        File rootPath = null;
	        if ( path != null) {
	        	rootPath = new File( path);
	        }
	        if ( rootPath == null || !rootPath.canRead() || !rootPath.exists()) {
				rootPath = Environment.getDataDirectory();
				if ( rootPath == null || !rootPath.canRead() || !rootPath.exists()) {
					rootPath = Environment.getExternalStorageDirectory();
				}			
			}
	        final File start = rootPath;
	        // StringBuffer's synchronized methods let the UI thread write the value that this
	        // thread polls.
	        final StringBuffer selected = new StringBuffer();
	    	activity.runOnUiThread(new Runnable() {
	    		@Override
				public void run() {
		        	FileSelector fd = new FileSelector( activity, start, true, directoryIsTarget, filterDirs);
		        	fd.setOnFileSelectedListener( new FileSelector.OnFileSelectedListener() {
						@Override
						public void onFileSelected( File file) {
							if ( file != null) {
								selected.setLength(0);
								selected.append( file.getAbsolutePath());
							} else {
								selected.setLength(0);
								selected.append("-1");
							}
						}
		        	});
		        	fd.show();
				}
	    	});
	    	// wait until the dialog on the UI thread reports a result
	    	while ( selected.length() == 0) {
       		 	try { Thread.sleep( 100); } catch ( InterruptedException e) { Thread.currentThread().interrupt(); return "-1"; }
	    	}
	    	return selected.toString();
    	} catch( Throwable e) { 
    		Logger.logError(TAG, "selectFile", e);
    		Logger.showError(TAG, "selectFile", activity, e);
			return null;
    	}
	}	
}
