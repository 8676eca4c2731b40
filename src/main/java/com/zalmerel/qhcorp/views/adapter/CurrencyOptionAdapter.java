/*
 * Shows a list of options as rows of a title and a radio button, each row backed by a map whose
 * "title" and "selected" entries drive what is displayed. The RecyclerView calls
 * onCreateViewHolder to inflate a row and cache its two views in the holder, then onBindViewHolder
 * to fill them from the map at that position. A tap on the row or on its radio button hands that
 * same map to the listener given at construction. The adapter never changes the "selected" flag
 * itself, so the listener's code must update the maps and refresh the list for the check mark to
 * move.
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

public class CurrencyOptionAdapter extends RecyclerView.Adapter<CurrencyOptionAdapter.CurrencyOptionHolder> {

    private List<HashMap<String, Object>> mCurrencyList;
    private Context mContext;
    private IOnClickListener iOnClickListener;

    public CurrencyOptionAdapter(Context aContext, List<HashMap<String, Object>> aCurrencyList, IOnClickListener iOnClickListener) {
        this.mCurrencyList = aCurrencyList;
        this.mContext = aContext;
        this.iOnClickListener = iOnClickListener;
    }

    @Override
    public CurrencyOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_filter, parent, false);
        CurrencyOptionHolder tvh = new CurrencyOptionHolder(itemView);
        return tvh;
    }

    @Override
    public void onBindViewHolder(final CurrencyOptionHolder holder, final int position) {
        HashMap<String, Object> pair = mCurrencyList.get(position);

        // Each map must hold non-null "title" and "selected" values, or toString throws a
        // NullPointerException. Boolean.valueOf checks only for the text "true", ignoring case, so
        // "TRUE" checks the button while "yes" or "1" leaves it unchecked.
        holder.txtFilterName.setText(pair.get("title").toString());
        holder.radiobutton.setChecked(Boolean.valueOf(pair.get("selected").toString()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the row and the button route to the same map, looked up by the position
                // this row was bound with.
                onCurrencyOptionSelected(mCurrencyList.get(position));
            }
        });

        holder.radiobutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurrencyOptionSelected(mCurrencyList.get(position));
            }
        });

    }

    @Override
    public int getItemCount() {
        return mCurrencyList.size();
    }

    public static class CurrencyOptionHolder extends RecyclerView.ViewHolder {

        TextView txtFilterName;
        RadioButton radiobutton;

        public CurrencyOptionHolder(View itemView) {
            super(itemView);
            txtFilterName = (TextView) itemView.findViewById(R.id.txtFilterName);
            radiobutton = (RadioButton) itemView.findViewById(R.id.radiobutton);

        }
    }

    /**
     * A null listener is allowed at construction, and taps are then ignored.
     */
    private void onCurrencyOptionSelected(HashMap<String, Object> pair) {
        if (iOnClickListener != null) {
            iOnClickListener.onClick(pair);
        }
    }

}
