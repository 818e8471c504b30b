package net.telrovex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.text.TextHelper;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.clipboard.MyClip;
import net.telrovex.theme.ThemeUtils;

/**
 * The private clip history (ClipboardController): pinned clips first, then the newest unpinned
 * ones. A tap copies a clip to the clipboard; each row can be pinned or unpinned, edited and
 * removed; clear removes every unpinned clip and empties the clipboard. Every change is saved by
 * the controller.
 */
public final class MyClipboardHistoryActivity extends AppCompatActivity {

    private final String logTag = MyClipboardHistoryActivity.class.getName();

    private RecyclerView recyclerView;
    private View emptyView;
    private ClipHistoryAdapter adapter;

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

            setContentView(ResourceUtils.getLayoutId("activity_clipboard_history", this));
            recyclerView = findViewById(ResourceUtils.getViewId("clipboardHistoryRecycler", this));
            emptyView = findViewById(ResourceUtils.getViewId("clipboardHistoryEmpty", this));
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(manager);
            adapter = new ClipHistoryAdapter();
            recyclerView.setAdapter(adapter);

            findViewById(ResourceUtils.getViewId("clipboardHistoryBack", this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(ResourceUtils.getViewId("clipboardHistoryClear", this)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmClear();
                }
            });
        } catch (Throwable e) {
            Logger.error(logTag, "onCreate", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clips may have been added meanwhile (copy action, tile, overlay).
        refresh();
    }

    private void refresh() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        boolean empty = adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void copyClip(int position) {
        try {
            String text = ClipboardController.getInstance().getClips().get(position).getText();
            // force: the user asked for the public clipboard, even in internal-only mode
            ClipboardController.getInstance().setClipboardText(text, true);
            ToastUtils.showShortToast(ResourceUtils.getString("copied_to_clipboard", this) + "\n\"" + TextHelper.truncate(text.trim(), 25) + "\"", this);
            refresh();
        } catch (Throwable e) {
            Logger.error(logTag, "copyClip", e);
        }
    }

    private void togglePin(int position) {
        try {
            MyClip clip = ClipboardController.getInstance().getClips().get(position);
            int newPosition = clip.isPinned() ? ClipboardController.getInstance().unpin(position) : ClipboardController.getInstance().pin(position);
            refresh();
            if (newPosition >= 0) {
                recyclerView.scrollToPosition(newPosition);
            }
        } catch (Throwable e) {
            Logger.error(logTag, "togglePin", e);
        }
    }

    private void removeClip(int position) {
        try {
            ClipboardController.getInstance().removeClip(position);
            refresh();
        } catch (Throwable e) {
            Logger.error(logTag, "removeClip", e);
        }
    }

    private void editClip(final int position) {
        try {
            final EditText editText = new EditText(this);
            editText.setText(ClipboardController.getInstance().getClips().get(position).getText());
            new AlertDialog.Builder(this, ThemeUtils.getDialogTheme(this))
                    .setTitle(ResourceUtils.getString("clipboard_history_edit_title", this))
                    .setView(editText)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String text = editText.getText().toString();
                            // A clip cannot be emptied; remove is the way to drop it.
                            if (!Strings.isBlank(text)) {
                                ClipboardController.getInstance().updateClipText(position, text);
                                refresh();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Throwable e) {
            Logger.error(logTag, "editClip", e);
        }
    }

    private void confirmClear() {
        new AlertDialog.Builder(this, ThemeUtils.getDialogTheme(this))
                .setTitle(ResourceUtils.getString("clipboard_history_clear_title", this))
                .setMessage(ResourceUtils.getString("clipboard_history_clear_question", this))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        clearHistory();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Pinned clips stay. The clipboard is emptied too, so the cleared text does not come back as
     * the current clip.
     */
    private void clearHistory() {
        try {
            List<MyClip> clips = ClipboardController.getInstance().getClips();
            for (int i = clips.size() - 1; i >= 0; i--) {
                if (!clips.get(i).isPinned()) {
                    ClipboardController.getInstance().removeClip(i);
                }
            }
            ClipboardController.getInstance().clearClipboard();
            refresh();
        } catch (Throwable e) {
            Logger.error(logTag, "clearHistory", e);
        }
    }

    final class ClipHistoryAdapter extends RecyclerView.Adapter<ClipHistoryAdapter.ClipHolder> {

        ClipHistoryAdapter() {
        }

        final class ClipHolder extends RecyclerView.ViewHolder {
            TextView text;
            ImageButton pin;
            ImageButton edit;
            ImageButton remove;
            ImageButton copy;

            ClipHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(ResourceUtils.getViewId("clipHistoryText", MyClipboardHistoryActivity.this));
                pin = itemView.findViewById(ResourceUtils.getViewId("clipHistoryPin", MyClipboardHistoryActivity.this));
                edit = itemView.findViewById(ResourceUtils.getViewId("clipHistoryEdit", MyClipboardHistoryActivity.this));
                remove = itemView.findViewById(ResourceUtils.getViewId("clipHistoryRemove", MyClipboardHistoryActivity.this));
                copy = itemView.findViewById(ResourceUtils.getViewId("clipHistoryCopy", MyClipboardHistoryActivity.this));
                // Positions are read at click time, because pin and remove move rows.
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) copyClip(getAdapterPosition());
                    }
                });
                copy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) copyClip(getAdapterPosition());
                    }
                });
                pin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) togglePin(getAdapterPosition());
                    }
                });
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) editClip(getAdapterPosition());
                    }
                });
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) removeClip(getAdapterPosition());
                    }
                });
            }
        }

        @Override
        public ClipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils.getLayoutId("clipboard_history_row", MyClipboardHistoryActivity.this), parent, false);
            return new ClipHolder(row);
        }

        @Override
        public void onBindViewHolder(ClipHolder holder, int position) {
            MyClip clip = ClipboardController.getInstance().getClips().get(position);
            holder.text.setText(TextHelper.truncate(Strings.nullToEmpty(clip.getText()).trim(), 300));
            holder.pin.setImageResource(ResourceUtils.getDrawableId(clip.isPinned() ? "clip_unpin" : "clip_pin", MyClipboardHistoryActivity.this));
            holder.pin.setContentDescription(ResourceUtils.getString(clip.isPinned() ? "clipboard_history_unpin" : "clipboard_history_pin", MyClipboardHistoryActivity.this));
        }

        @Override
        public int getItemCount() {
            // Read from the controller each time, since a backup restore replaces its list.
            return ClipboardController.getInstance().getClips().size();
        }
    }
}
