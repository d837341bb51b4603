/*
 * Binds a list of `Models.Channel` rows to a RecyclerView and highlights the one whose id equals
 * `selectedId`. `submit` replaces the whole list, while `setSelected` and `refreshSource` redraw
 * only the affected rows, found by a linear id search. Each row's source label asks
 * `SourcePositionProvider` for the current source of its channel, and taps go to `Listener`.
 */
package xyz.vellatia.tveasy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {
    /**
     * Returns the channel's current source as a 1-based number; `onBindViewHolder` clamps whatever
     * is returned into range.
     */
    interface SourcePositionProvider {
        int sourceNumber(Models.Channel channel);
    }

    interface Listener {
        void onChannelSelected(Models.Channel channel);
    }

    private final List<Models.Channel> channels = new ArrayList<>();
    private final Listener listener;
    private final SourcePositionProvider sourcePositionProvider;
    /**
     * -1 highlights nothing unless a channel actually has id -1.
     */
    private long selectedId = -1;

    ChannelAdapter(Listener listener, SourcePositionProvider sourcePositionProvider) {
        this.listener = listener;
        this.sourcePositionProvider = sourcePositionProvider;
        setHasStableIds(true);
    }

    void submit(List<Models.Channel> data, long activeId) {
        channels.clear();
        channels.addAll(data);
        selectedId = activeId;
        notifyDataSetChanged();
    }

    /**
     * Rebinds both the old and new rows so the previous highlight is cleared; ids absent from the
     * list are skipped.
     */
    void setSelected(long activeId) {
        long previous = selectedId;
        selectedId = activeId;
        int oldIndex = indexOf(previous);
        int newIndex = indexOf(activeId);
        if (oldIndex >= 0) notifyItemChanged(oldIndex);
        if (newIndex >= 0) notifyItemChanged(newIndex);
    }

    /**
     * Call after a channel's source changes, so its label is rebuilt with a fresh provider value.
     */
    void refreshSource(long channelId) {
        int index = indexOf(channelId);
        if (index >= 0) notifyItemChanged(index);
    }

    private int indexOf(long id) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).id == id) return i;
        }
        return -1;
    }

    @Override public long getItemId(int position) {
        // Stable ids come from `channel.id`; with duplicate ids `indexOf` only ever finds the
        // first row.
        return channels.get(position).id;
    }

    @NonNull @Override public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        return new ChannelHolder(view);
    }

    @Override public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
        Models.Channel channel = channels.get(position);
        // A channel without a number shows its 1-based position, so the third row shows "3".
        holder.number.setText(channel.number == null ? String.valueOf(position + 1) : String.valueOf(channel.number));
        holder.title.setText(channel.name);
        int sources = channel.sources.size();
        // With 3 sources and a provider value of 5, min gives 3; with a value of 0, max lifts it
        // to 1. With 0 sources the result is 1, but the label below ignores it.
        int sourceNumber = Math.max(1, Math.min(sources, sourcePositionProvider.sourceNumber(channel)));
        String sourceLabel = sources == 0 ? "未配置直播源" : "源" + sources + "-" + sourceNumber;
        // `sourceResolutionLabel` takes a 0-based index, hence `sourceNumber - 1`; an empty result
        // leaves out the separator.
        String quality = sources == 0 ? "" : channel.sourceResolutionLabel(sourceNumber - 1);
        holder.sourceCount.setText(channel.groupName + " · " + sourceLabel
                + (quality.isEmpty() ? "" : " · " + quality));
        holder.itemView.setBackgroundResource(channel.id == selectedId
                ? R.drawable.channel_selected : R.drawable.channel_normal);
        holder.itemView.setOnClickListener(view -> listener.onChannelSelected(channel));
    }

    @Override public int getItemCount() { return channels.size(); }

    static final class ChannelHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView title;
        final TextView sourceCount;

        ChannelHolder(@NonNull View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.channel_number);
            title = itemView.findViewById(R.id.channel_title);
            sourceCount = itemView.findViewById(R.id.channel_source_count);
        }
    }
}
