package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.CategoryParser;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * A row per news item: title and date. A tap opens the item's link through the host.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    private ArrayList<CategoryParser> items;
    private RadioTelveniaInterface listener;

    public NewsAdapter(ArrayList<CategoryParser> items, RadioTelveniaInterface listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * The fragment hands in the list it already gave the constructor, so the list is taken as it
     * is and only the rows are redrawn.
     */
    public void setItems(ArrayList<CategoryParser> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CategoryParser item = items.get(position);

        holder.title.setText(item.title);
        holder.date.setText(item.pubDate);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openUrl(item.link);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView date;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.news_item_title_text_view);
            date = view.findViewById(R.id.news_item_date_text_view);
            // Rows look like the menu cards
            view.setBackground(AppUtils.createCardBackground());
            title.setTextColor(MainActivity.dividerColor);
            date.setTextColor(MainActivity.dividerColor);
        }
    }
}
