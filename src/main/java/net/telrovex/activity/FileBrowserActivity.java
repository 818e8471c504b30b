package net.telrovex.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;

/**
 * The folder browser screen. FileBrowserController does the work; the model behind the file
 * list (app.filebrowser.FileUtils) owns its rows.
 */
public class FileBrowserActivity extends AppCompatActivity implements ActivityHolder {

    private final FileBrowserController fileBrowser = new FileBrowserController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_file_browser", this));
        fileBrowser.init(this);
    } // onCreate

    public FileBrowserController getFileBrowser() {
        return fileBrowser;
    } // getFileBrowser

    @Override
    public FileBrowserListener getOwner() {
        return fileBrowser.getFileManager();
    } // getOwner

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // the grid's column count follows the orientation
        if (fileBrowser.getFileManager() != null) {
            fileBrowser.getFileManager().onChangeScreenOrientation();
        }
    } // onConfigurationChanged

    @Override
    public void onBackPressed() {
        if (fileBrowser.handleBack(KeyEvent.KEYCODE_BACK, null)) {
            return;
        }
        super.onBackPressed();
    } // onBackPressed

} // FileBrowserActivity
