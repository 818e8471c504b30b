package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.clipboard.ClipboardController;

/**
 * Text selection action (ACTION_PROCESS_TEXT, API 23+) that copies the selected or shared text
 * into the private clip history. AutoStarter and the settings switch this component on and off
 * with the internal clipboard setting. It shows no screen of its own.
 */
public final class MyClipboardCopyActivity extends Activity {

    private final String logTag = MyClipboardCopyActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (!AutoStarter.getInstance().isInitialized()) {
                AutoStarter.getInstance().initialize(getApplicationContext());
            }
            ClipboardController.getInstance().init(getApplicationContext());

            CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (text == null) {
                text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
            }
            if (text != null && !Strings.isBlank(text.toString())) {
                ClipboardController.getInstance().addClip(text.toString());
                ToastUtils.showShortToast(ResourceUtils.getString("clipboard_copied_to_private", this), getApplicationContext());
            } else {
                ToastUtils.showShortToast(ResourceUtils.getString("clipboard_is_empty", this), getApplicationContext());
            }
        } catch (Throwable e) {
            Logger.error(logTag, "onCreate", e);
        }
        finish();
    }
}
