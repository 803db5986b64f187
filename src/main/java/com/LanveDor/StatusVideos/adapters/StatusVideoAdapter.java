/*
 * Turns a list of FeedItem rows into RecyclerView views and picks each row's layout from the
 * item's own view type. Strip rows (types 1 and 4) are refilled on every bind with one cell per
 * status or per followed account. Video rows show a title and a user, and ad rows (3) are inflated
 * and then left as the layout has them. The item, status and followed lists are held by reference,
 * so whoever changes them must notify the adapter. Clicking a video's user or a followed-account
 * cell opens UserActivity for that user id.
 */
package com.LanveDor.StatusVideos.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.LanveDor.StatusVideos.R;
import com.LanveDor.StatusVideos.model.FeedItem;
import com.LanveDor.StatusVideos.model.Status;
import com.LanveDor.StatusVideos.model.Video;
import com.LanveDor.StatusVideos.ui.Activities.UserActivity;

import java.util.List;

/**
 * The rows of every list: view type 1 is the header with the statuses (a null status is a "more"
 * cell), 3 an ad placeholder, 4 the followed accounts, and any other type a video.
 */
public class StatusVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<FeedItem> items;
    private List<Status> statuses;
    private List<Video> followed;
    private Activity activity;

    public StatusVideoAdapter(List<FeedItem> items, List<Status> statuses, Activity activity, AlertDialog loadingDialog) {
        this(items, statuses, activity, loadingDialog, false);
    }

    public StatusVideoAdapter(List<FeedItem> items, List<Status> statuses, Activity activity, AlertDialog loadingDialog,
                              boolean option) {
        this(items, statuses, activity, loadingDialog, option, false, null);
    }

    /**
     * The boolean options are taken as the lists pass them; the rows here are drawn alike for
     * every list.
     */
    public StatusVideoAdapter(List<FeedItem> items, List<Status> statuses, Activity activity, AlertDialog loadingDialog,
                              boolean option, boolean secondOption, List<Video> followed) {
        this.items = items;
        this.statuses = statuses;
        this.activity = activity;
        this.followed = followed;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is read from the item itself, so videos parsed from the server stay at 0 unless
        // the list sets another type.
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type other than 1, 3 and 4 falls through to the video layout, so a video row needs
        // no explicit type.
        int layout = R.layout.item_video;
        if (viewType == 1 || viewType == 4) {
            layout = R.layout.item_strip;
        } else if (viewType == 3) {
            layout = R.layout.item_ad;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract; binding
        // finds the row's views by id each time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        int viewType = getItemViewType(position);

        if (viewType == 1 || viewType == 4) {
            LinearLayout cells = view.findViewById(R.id.linear_layout_cells);
            // A recycled strip row still holds the cells from its last bind, so they are cleared
            // first, or cells would pile up on every rebind.
            cells.removeAllViews();
            if (viewType == 1) {
                for (Status status : statuses) {
                    // Status cells get no user id and so no click. A null entry becomes the "more"
                    // text, so ten statuses plus a null give eleven cells, the last reading More.
                    addCell(cells, status == null ? activity.getString(R.string.more) : status.getTitle(), null);
                }
            } else {
                for (Video account : followed) {
                    addCell(cells, account.getName(), account.getId());
                }
            }
        } else if (viewType != 3) {
            // Reached for every type but 1, 3 and 4, so ad rows bind nothing.
            FeedItem item = items.get(position);
            TextView title = view.findViewById(R.id.text_view_title);
            TextView user = view.findViewById(R.id.text_view_user);
            title.setText(item.getTitle());
            user.setText(item.getUser());
            user.setOnClickListener(openUser(item.getUserid()));
        }
    }

    private void addCell(LinearLayout cells, String text, Integer userId) {
        // The cell is inflated with cells as its parent only to get matching layout params;
        // attachToRoot is false, so the addView below is what places it.
        TextView cell = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_cell, cells, false);
        cell.setText(text);
        if (userId != null) {
            cell.setOnClickListener(openUser(userId));
        }
        cells.addView(cell);
    }

    private View.OnClickListener openUser(final Integer userId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserActivity.class);
                // The Integer is unboxed when the click happens; UserActivity passes these extras
                // on to its SearchFragment as arguments.
                intent.putExtra("user", (int) userId);
                intent.putExtra("type", "user");
                activity.startActivity(intent);
            }
        };
    }
}
