package net.telrovex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.theme.ThemeUtils;

/**
 * Adds a typed text to the private clip history. Opened by AddClipTileService.
 */
public final class AddClipActivity extends AppCompatActivity {

    private final String logTag = AddClipActivity.class.getName();

    private EditText clipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The chosen app theme (light, dark, black) must be set before the views are made.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        try {
            if (!AutoStarter.getInstance().isInitialized()) {
                AutoStarter.getInstance().initialize(getApplicationContext());
            }
            ClipboardController.getInstance().init(getApplicationContext());

            setContentView(ResourceUtils.getLayoutId("activity_add_clip", this));
            clipText = findViewById(ResourceUtils.getViewId("addClipText", this));
            findViewById(ResourceUtils.getViewId("addClipSave", this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveClip();
                }
            });
            findViewById(ResourceUtils.getViewId("addClipCancel", this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Throwable e) {
            Logger.error(logTag, "onCreate", e);
        }
    }

    /**
     * A blank text is not added and the screen stays open.
     */
    private void saveClip() {
        try {
            String text = clipText.getText().toString();
            if (Strings.isBlank(text)) {
                ToastUtils.showShortToast(ResourceUtils.getString("clipboard_is_empty", this), this);
                return;
            }
            ClipboardController.getInstance().addClip(text);
            ToastUtils.showShortToast(ResourceUtils.getString("clipboard_clip_added", this), this);
            finish();
        } catch (Throwable e) {
            Logger.error(logTag, "saveClip", e);
        }
    }
}
