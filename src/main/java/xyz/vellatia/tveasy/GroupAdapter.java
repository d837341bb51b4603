/*
 * Binds a list of `Models.Group` rows to a RecyclerView, showing each group's name and channel
 * count. The row whose id equals `selectedId` gets the brand text colour and the selected view
 * state. `submit` replaces the whole list, `setSelected` redraws just the old and new rows found
 * by a linear id search, and taps are passed to `Listener`.
 */
package xyz.vellatia.tveasy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupHolder> {
    interface Listener {
        void onGroupSelected(Models.Group group);
    }

    private final List<Models.Group> groups = new ArrayList<>();
    private final Listener listener;
    private long selectedId = -1;

    GroupAdapter(Listener listener) {
        this.listener = listener;
        setHasStableIds(true);
    }

    /**
     * Replaces all rows and sets the highlight in one full refresh; `activeId` may be -1 or an id
     * absent from `data`, leaving no row highlighted.
     */
    void submit(List<Models.Group> data, long activeId) {
        groups.clear();
        groups.addAll(data);
        selectedId = activeId;
        notifyDataSetChanged();
    }

    /**
     * Notifies both rows so the old one loses its colour and selected state; ids not in the list
     * are skipped.
     */
    void setSelected(long activeId) {
        long previous = selectedId;
        selectedId = activeId;
        int oldIndex = indexOf(previous);
        int newIndex = indexOf(activeId);
        if (oldIndex >= 0) notifyItemChanged(oldIndex);
        if (newIndex >= 0) notifyItemChanged(newIndex);
    }

    private int indexOf(long id) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).id == id) return i;
        }
        return -1;
    }

    @Override public long getItemId(int position) {
        return groups.get(position).id;
    }

    @NonNull @Override public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
        return new GroupHolder(view);
    }

    @Override public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
        Models.Group group = groups.get(position);
        boolean active = group.id == selectedId;
        Context context = holder.itemView.getContext();
        holder.name.setText(group.name);
        // Shows the size of the group's channel list, for example "12" for twelve channels.
        holder.count.setText(String.valueOf(group.channels.size()));
        holder.name.setTextColor(ContextCompat.getColor(context,
                active ? R.color.brand : R.color.text_primary));
        // The selected state lets the row's background drawable react to the active group,
        // alongside the text colour set above.
        holder.itemView.setSelected(active);
        holder.itemView.setOnClickListener(view -> listener.onGroupSelected(group));
    }

    @Override public int getItemCount() { return groups.size(); }

    static final class GroupHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;

        GroupHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.group_name);
            count = itemView.findViewById(R.id.group_count);
        }
    }
}
