package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.fragments.PlanningDetailsFragment;
import com.telvenia.radioxdevel.model.PlanningItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * A row per show of the selected day: image, times and title. A tap opens the show's details,
 * which need the day key to schedule a reminder.
 */
public class PlanningListAdapter extends RecyclerView.Adapter<PlanningListAdapter.ViewHolder> {

    private ArrayList<PlanningItem> items;
    private RadioTelveniaInterface listener;
    private String dayKey;

    public PlanningListAdapter(ArrayList<PlanningItem> items, RadioTelveniaInterface listener, String dayKey) {
        this.items = items;
        this.listener = listener;
        this.dayKey = dayKey;
    }

    /**
     * The fragment hands in the list it already gave the constructor, so the list is taken as it
     * is and only the rows are redrawn.
     */
    public void updateItems(ArrayList<PlanningItem> items, String dayKey) {
        this.items = items;
        this.dayKey = dayKey;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.planning_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PlanningItem item = items.get(position);

        Picasso.with(holder.itemView.getContext())
                .load(item.coverImageUrl)
                .into(holder.image);
        holder.time.setText(holder.itemView.getContext().getString(R.string.planning_item_time_range, item.startTime, item.endTime));
        holder.title.setText(item.title);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.pushFragment(PlanningDetailsFragment.newInstance(item, dayKey));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView time;
        TextView title;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.planning_item_image_view);
            time = view.findViewById(R.id.planning_item_time_text_view);
            title = view.findViewById(R.id.planning_item_title_text_view);
            // Rows look like the menu cards
            view.setBackground(AppUtils.createCardBackground());
            time.setTextColor(MainActivity.dividerColor);
            title.setTextColor(MainActivity.dividerColor);
        }
    }
}
