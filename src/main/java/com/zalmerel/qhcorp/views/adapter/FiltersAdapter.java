/*
 * Renders filter choices as rows of a title and a radio button, each row read from a map keyed by
 * "title" and "selected". Rows are inflated and their views cached in a FilterHolder, then filled
 * for each position in onBindViewHolder. Tapping either the row or its button passes that row's
 * map to the listener supplied at construction. Selection state lives only in the maps: the
 * adapter reads "selected" but never writes it, so the caller must update the maps and notify the
 * adapter to change which button is checked.
 */
package com.zalmerel.qhcorp.views.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IOnClickListener;

import java.util.HashMap;
import java.util.List;

public class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterHolder> {

    private List<HashMap<String, Object>> mFiltersList;
    private Context mContext;
    private IOnClickListener iOnClickListener;

    public FiltersAdapter(Context aContext, List<HashMap<String, Object>> aFiltersList, IOnClickListener iOnClickListener) {
        this.mFiltersList = aFiltersList;
        this.mContext = aContext;
        this.iOnClickListener = iOnClickListener;
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_filter, parent, false);
        FilterHolder tvh = new FilterHolder(itemView);
        return tvh;
    }

    @Override
    public void onBindViewHolder(final FilterHolder holder, final int position) {
        HashMap<String, Object> pair = mFiltersList.get(position);

        holder.txtFilterName.setText(pair.get("title").toString());
        // A missing or null "title" or "selected" entry throws a NullPointerException here. Only
        // the text "true", in any case, checks the button.
        holder.radiobutton.setChecked(Boolean.valueOf(pair.get("selected").toString()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterSelected(mFiltersList.get(position));
            }
        });

        holder.radiobutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The RadioButton checks itself on a tap before this runs. An unchecked button can
                // therefore show as checked even if the listener leaves the map unchanged, until
                // the row is bound again.
                onFilterSelected(mFiltersList.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFiltersList.size();
    }

    public static class FilterHolder extends RecyclerView.ViewHolder {

        TextView txtFilterName;
        RadioButton radiobutton;

        public FilterHolder(View itemView) {
            super(itemView);
            txtFilterName = (TextView) itemView.findViewById(R.id.txtFilterName);
            radiobutton = (RadioButton) itemView.findViewById(R.id.radiobutton);

        }
    }

    private void onFilterSelected(HashMap<String, Object> pair) {
        if (iOnClickListener != null) {
            iOnClickListener.onClick(pair);
        }
    }


}
