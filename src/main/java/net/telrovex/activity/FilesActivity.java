package net.telrovex.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The category screen (photos, music, videos, documents, downloads, apps). FileBrowserPresenter
 * sets the layout and does the work.
 */
public class FilesActivity extends AppCompatActivity implements ActivityHolder {

    private final FileBrowserPresenter presenter = new FileBrowserPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.init(this);
    } // onCreate

    @Override
    public FileBrowserListener getOwner() {
        return presenter;
    } // getOwner

    @Override
    public void onBackPressed() {
        if (presenter.onBackPressed(KeyEvent.KEYCODE_BACK, null)) {
            return;
        }
        super.onBackPressed();
    } // onBackPressed

} // FilesActivity
