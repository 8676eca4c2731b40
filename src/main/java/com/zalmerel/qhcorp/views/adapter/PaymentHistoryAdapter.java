/*
 * Lists past payments, one row per PaymentHistory, showing the payer name, a reformatted date, the
 * dollar amount, a tinted status icon, and the card type icon and name. onCreateViewHolder
 * inflates a row and caches its views in PaymentHistoryHolder. onBindViewHolder fills them from
 * the payment at that position, using Utils to turn status and card type names into drawables,
 * colors and labels. Tapping a row sends its payment to the details listener. The retrieve-payment
 * control is hidden on every bind but is still wired to pass the payment to the second listener,
 * and either listener may be null, in which case its taps do nothing.
 */
package com.zalmerel.qhcorp.views.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IOnClickListener;
import com.zalmerel.qhcorp.controller.api.ISeeDetailsListener;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import com.zalmerel.qhcorp.views.common.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.PaymentHistoryHolder> {

    private List<PaymentHistory> mListPaymentHistory;
    private Context mContext;
    private ISeeDetailsListener mISeeDetailsListener;
    private IOnClickListener retrievePayment;

    public PaymentHistoryAdapter(Context aContext, List<PaymentHistory> aListPaymentHistorys, ISeeDetailsListener aISeeDetailsListener, IOnClickListener retrievePayment) {
        this.mListPaymentHistory = aListPaymentHistorys;
        this.mContext = aContext;
        this.mISeeDetailsListener = aISeeDetailsListener;
        this.retrievePayment = retrievePayment;
    }

    @Override
    public PaymentHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_itemt_payment_history, parent, false);
        PaymentHistoryHolder tvh = new PaymentHistoryHolder(itemView);
        return tvh;
    }

    @Override
    public void onBindViewHolder(PaymentHistoryHolder holder, int position) {
        PaymentHistory payment = mListPaymentHistory.get(position);
        holder.txtUser.setText(payment.getName());
        // The output pattern comes from a string resource, so it can differ by resource
        // configuration while the input pattern below stays fixed.
        SimpleDateFormat df = new SimpleDateFormat(this.mContext.getString(R.string.custom_out_date_format));
        // Input is expected as month/day/year, then the 24-hour hour and minute.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        Date convertedDate = null;
        try {
            convertedDate = dateFormat.parse(payment.getDate());
            // The formatted text's first character is uppercased, so a pattern that begins with a
            // lowercase month or day name shows it capitalized. The rest of the text is left as
            // formatted.
            StringBuilder sb = new StringBuilder(df.format(convertedDate));
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            holder.txtDate.setText(sb.toString());
        } catch (ParseException e) {
            e.printStackTrace();
            holder.txtDate.setText(payment.getDate());
        }

        holder.txtAmount.setText("$" + Utils.getFormatDouble(payment.getAmount()));
        holder.imgStatus.setImageResource(Utils.getIconByStatusName(mContext, payment.getStatus()));
        holder.imgStatus.setColorFilter(Utils.getColorByStatusName(mContext, payment.getStatus()));
        holder.imgCardType.setImageResource(Utils.getCardTypesByName(mContext, payment.getCard_type()));
        // The label comes from mapping the card type name to its icon resource and then mapping
        // that icon back to a name. Two card types that share an icon therefore show the same
        // label.
        holder.txtCardTypeName.setText(Utils.getCardTypesByIcon(mContext, Utils.getCardTypesByName(mContext, payment.getCard_type())));
        holder.itemView.setOnClickListener(v -> onSeeDetails(mListPaymentHistory.get(position)));
        // This is hidden on each bind, so a recycled row never shows it. The click listener below
        // is still attached to it.
        holder.retrievePayment.setVisibility(View.GONE);
        holder.retrievePayment.setOnClickListener(view -> {
            if (retrievePayment != null) {
                retrievePayment.onClick(payment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListPaymentHistory.size();
    }

    public static class PaymentHistoryHolder extends RecyclerView.ViewHolder {

        private TextView txtUser;
        private TextView txtDate;
        private TextView txtAmount;
        private ImageView imgStatus;
        private ImageView imgCardType;
        private TextView txtCardTypeName;
        private RelativeLayout retrievePayment;

        public PaymentHistoryHolder(View itemView) {
            super(itemView);
            txtUser = (TextView) itemView.findViewById(R.id.txtUser);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtAmount = (TextView) itemView.findViewById(R.id.txtAmount);
            imgStatus = (ImageView) itemView.findViewById(R.id.imgStatus);
            imgCardType = (ImageView) itemView.findViewById(R.id.imgCardType);
            txtCardTypeName = (TextView) itemView.findViewById(R.id.txtCardTypeName);
            retrievePayment = (RelativeLayout) itemView.findViewById(R.id.retrievePayment);

        }
    }

    private void onSeeDetails(PaymentHistory aPayment) {
        if (mISeeDetailsListener != null) {
            mISeeDetailsListener.onClick(aPayment);
        }
    }


}
