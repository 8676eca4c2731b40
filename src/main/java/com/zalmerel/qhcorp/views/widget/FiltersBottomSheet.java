/*
 * Shows the filter choices as a list built from two parallel string arrays and marks the one that
 * matches the stored filter. Tapping a row stores its key through Utils.setFilter, rebuilds the
 * adapter so the mark moves, asks the host activity to refresh with RefreshCriteria.FILTERS, and
 * closes the sheet. The host activity must implement IRefresh, or the cast fails.
 */
package com.zalmerel.qhcorp.views.widget;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IOnClickListener;
import com.zalmerel.qhcorp.controller.api.IRefresh;
import com.zalmerel.qhcorp.views.adapter.FiltersAdapter;
import com.zalmerel.qhcorp.views.common.RefreshCriteria;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FiltersBottomSheet extends BottomSheetDialogFragment {

    public static final String TAG = "FiltersBottomSheet";

    private RecyclerView recycleViewFilters;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View view = View.inflate(getContext(), R.layout.layout_filters, null);
        recycleViewFilters = view.findViewById(R.id.recycleViewFilters);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter content
        // changes.
        recycleViewFilters.setHasFixedSize(true);
        recycleViewFilters.setLayoutManager(new LinearLayoutManager( getContext() ));
        FiltersAdapter adapter = new FiltersAdapter( getContext(), initData(), iOnClickListener );
        recycleViewFilters.setAdapter( adapter );

        dialog.setContentView(view);

    }

    private IOnClickListener iOnClickListener = new IOnClickListener() {
        @Override
        public void onClick(Object o) {
            // Expects one of the row maps built by initData, whose "key" entry holds the filter
            // key to store.
            HashMap<String, Object> selected = (HashMap<String, Object>) o;
            Utils.setFilter( getContext(), selected.get("key").toString() );
            FiltersAdapter adapter = new FiltersAdapter( getContext(), initData(), iOnClickListener );
            recycleViewFilters.setAdapter( adapter );
            ((IRefresh) getActivity()).refresh(RefreshCriteria.FILTERS, null);
            dismiss();
        }
    };

    /**
     * Pairs names and keys by index; the loop runs over keyArray, so filters_name needs at least
     * as many entries. The match ignores case: a stored "ALL" marks the row whose key is "all".
     */
    private List<HashMap<String, Object>>  initData() {
        List<HashMap<String, Object>> data = new ArrayList<>();

        String[] nameArray = getResources().getStringArray(R.array.filters_name);
        String[] keyArray = getResources().getStringArray(R.array.filters_key);


        for ( int i = 0; i < keyArray.length; i++ ) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("title", nameArray[i]);
            row.put("key", keyArray[i]);
            row.put("selected", Utils.getFilter( getContext() ).toLowerCase().equals(keyArray[i].toLowerCase()) );
            data.add(row);
        }

        return data;
    }

}
