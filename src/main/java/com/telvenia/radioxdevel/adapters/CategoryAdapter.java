package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.model.CategoryParser;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

import it.mitology.mobile.R;

/**
 * A row per news category, in the sorted order of the map's keys. A tap opens the category's news
 * in the menu tab, as the menu cards open their screens.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private TreeMap<String, ArrayList<CategoryParser>> categories;
    private RadioTelveniaInterface listener;

    public CategoryAdapter(TreeMap<String, ArrayList<CategoryParser>> categories, RadioTelveniaInterface listener) {
        this.categories = categories;
        this.listener = listener;
    }

    /**
     * The fragment hands in the map it already gave the constructor, so the map is taken as it is
     * and only the rows are redrawn.
     */
    public void setCategories(TreeMap<String, ArrayList<CategoryParser>> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.title.setText((String) categories.keySet().toArray()[position]);

        // NewsListFragment picks the category by its index among the sorted keys
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MenuWrapperFragment) listener.findPagerFragment(MainActivity.menuTab)).getChildFragmentManager()
                        .beginTransaction().replace(R.id.menu_wrapper_anchor,
                        NewsListFragment.newInstance(categories, position), NewsListFragment.TAG)
                        .addToBackStack(NewsListFragment.TAG).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.category_item_title_text_view);
            // Rows look like the menu cards
            view.setBackground(AppUtils.createCardBackground());
            title.setTextColor(MainActivity.dividerColor);
        }
    }
}
