package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.clipboard.MyClip;

/**
 * Text selection action (ACTION_PROCESS_TEXT, API 23+) that pastes the last private clip over the
 * selection of an editable field. AutoStarter and the settings switch this component on and off
 * with the internal clipboard setting. It shows no screen of its own.
 */
public final class MyClipboardPasteActivity extends Activity {

    private final String logTag = MyClipboardPasteActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (!AutoStarter.getInstance().isInitialized()) {
                AutoStarter.getInstance().initialize(getApplicationContext());
            }
            ClipboardController.getInstance().init(getApplicationContext());

            String text = getLastClip();
            boolean readOnly = getIntent().getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false);
            if (Strings.isBlank(text)) {
                ToastUtils.showShortToast(ResourceUtils.getString("clipboard_is_empty", this), getApplicationContext());
            } else if (!readOnly) {
                // The returned text replaces the selection in the calling app.
                Intent result = new Intent();
                result.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
                setResult(RESULT_OK, result);
            }
        } catch (Throwable e) {
            Logger.error(logTag, "onCreate", e);
        }
        finish();
    }

    /**
     * The text last added to the history in this run; after a restart, the newest stored clip
     * (pinned clips come first, so the first unpinned one).
     */
    private String getLastClip() {
        String text = ClipboardController.getInstance().getLastText();
        if (Strings.isBlank(text)) {
            List<MyClip> clips = ClipboardController.getInstance().getClips();
            for (int i = 0; i < clips.size(); i++) {
                if (!clips.get(i).isPinned()) {
                    return clips.get(i).getText();
                }
            }
            if (clips.size() > 0) {
                text = clips.get(0).getText();
            }
        }
        return text;
    }
}
