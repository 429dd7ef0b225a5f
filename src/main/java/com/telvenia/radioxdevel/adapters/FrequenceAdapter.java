package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.Frequence;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * A row per frequency: the city and the frequency it is broadcast on. The rows have no action.
 */
public class FrequenceAdapter extends RecyclerView.Adapter<FrequenceAdapter.ViewHolder> {

    private ArrayList<Frequence> frequences;

    public FrequenceAdapter(ArrayList<Frequence> frequences, RadioTelveniaInterface listener) {
        this.frequences = frequences;
    }

    /**
     * The fragment hands in the list it already gave the constructor, so the list is taken as it
     * is and only the rows are redrawn.
     */
    public void setItems(ArrayList<Frequence> items) {
        frequences = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frequence_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Frequence frequence = frequences.get(position);
        holder.city.setText(frequence.city);
        holder.frequence.setText(frequence.frequence);
    }

    @Override
    public int getItemCount() {
        return frequences.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView city;
        TextView frequence;

        ViewHolder(View view) {
            super(view);
            city = view.findViewById(R.id.frequence_item_city_text_view);
            frequence = view.findViewById(R.id.frequence_item_frequence_text_view);
        }
    }
}
