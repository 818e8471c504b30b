package net.telrovex.clipboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.text.TextHelper;
import app.ui.ResourceUtils;
import app.ui.ResultCallback;
import app.util.Logger;

import java.util.List;

/**
 * Adapter over the shared MyClip list. Tapping a row makes the row blink and hands its clip to
 * sink.
 */
public final class ClipAdapter extends RecyclerView.Adapter<ClipAdapter.ClipViewHolder> {

    private final static String logTag = "net.telrovex.clipboard.a";

    public ClipAdapter(List<MyClip> clips, View root, ResultCallback sink) {
        super();
        this.clips = clips;
        this.root = root;
        this.sink = sink;
        // Resolved once from root. Binding hides it whenever the list is non-empty.
        this.noClipsView = root.findViewById(ResourceUtils.getViewId("accessibilityNoClipsInfo", root.getContext()));
    }

    private void flashAndCopy(MyClip clip, TextView view) {
        // Alpha runs from 0.4 to 1.0 in 25 ms after a 20 ms offset, then plays back once in
        // reverse, giving a short blink.
        Animation animation = new AlphaAnimation(0.4f, 1.0f);
        animation.setDuration(25);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        view.startAnimation(animation);

        // Result code 0 with the full clip text, not the truncated text shown in the row.
        sink.onResult(0, clip.getText());
    }

    class ClipViewHolder extends RecyclerView.ViewHolder {

        /**
         * Reassigned on every bind, so the listener, made once per holder, always acts on the clip
         * the recycled row currently shows.
         */
        MyClip clip;
        TextView textView;

        ClipViewHolder(View itemView, ClipAdapter adapter) {
            super(itemView);
            try {
                textView = (TextView) itemView.findViewById(ResourceUtils.getViewId("clipText", root.getContext()));

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.flashAndCopy(clip, textView);
                    }
                });

            } catch (Throwable e) {
                Logger.error(logTag, "ClipViewHolder", e);
            }
        }
    }

    private List<MyClip> clips;
    private View root;
    private View noClipsView;
    private ResultCallback sink;

    @Override
    public void onBindViewHolder(ClipViewHolder holder, int position) {
        if (clips.size() != 0) {
            noClipsView.setVisibility(View.GONE);
        }

        MyClip clip = clips.get(position);
        holder.clip = clip;
        // Display only: trimmed and cut to 100 characters.
        String s = TextHelper.truncate(clip.getText().trim(), 100);
        holder.textView.setText(s);
    }

    @Override
    public ClipAdapter.ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Parent is passed for layout params but not attached, because RecyclerView attaches the
        // row itself.
        View listItem = layoutInflater.inflate(ResourceUtils.getLayoutId("accessibility_clips_secure_clip_row", root.getContext()), parent, false);
        return new ClipViewHolder(listItem, this);
    }

    @Override
    public int getItemCount() {
        return clips.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
