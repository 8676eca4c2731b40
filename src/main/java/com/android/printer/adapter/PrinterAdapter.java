package com.android.printer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.printer.R;
import com.android.printer.impl.IOnClickPrinterListener;
import com.android.printer.model.Printer;

import java.util.List;

/**
 * Binds a list of supported printers to cards. Every item must be a Printer, because
 * onBindViewHolder casts it.
 */
public class PrinterAdapter extends RecyclerView.Adapter<PrinterAdapter.PrinterHolder> {

    private List<Object> mListPrinters;
    private Context mContext;
    private IOnClickPrinterListener iOnClickPrinterListener;

    public PrinterAdapter(Context aContext, List<Object> aListPrinters, IOnClickPrinterListener aIOnClickPrinterListener) {

        mListPrinters = aListPrinters;
        mContext = aContext;
        iOnClickPrinterListener = aIOnClickPrinterListener;
    }

    @Override
    public PrinterHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.layout_item_printer, parent, false);
        PrinterHolder tvh = new PrinterHolder(itemView);
        return tvh;
    }

    @Override
    public void onBindViewHolder(final PrinterHolder holder, final int position) {

        // A non-Printer item throws ClassCastException here.
        Printer printer = (Printer) mListPrinters.get(position);

        holder.photoPrinter.setImageResource(printer.image);
        holder.txtModelPrinter.setText(printer.model);
        holder.txtPrinterName.setText(printer.name);

        // The listener is replaced on every bind, so a recycled view reports the item it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time. That stays valid only while the list is
                // not changed after binding.
                printer(mListPrinters.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListPrinters.size();
    }

    /**
     * Método que invoca ao click do item
     */
    private void printer(final Object printer) {

        // With a null listener, taps on items do nothing.
        if (iOnClickPrinterListener != null) {
            iOnClickPrinterListener.onClickPrinter(printer);
        }
    }

    public static class PrinterHolder extends RecyclerView.ViewHolder {

        private ImageView photoPrinter;
        private TextView txtModelPrinter, txtPrinterName;

        public PrinterHolder(View itemView) {

            super(itemView);

            photoPrinter = (ImageView) itemView.findViewById(R.id.photoPrinter);
            txtPrinterName = (TextView) itemView.findViewById(R.id.txtPrinterName);
            txtModelPrinter = (TextView) itemView.findViewById(R.id.txtModelPrinter);
        }
    }
}
