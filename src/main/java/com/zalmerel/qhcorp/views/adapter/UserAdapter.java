/*
 * Lists users, one row each, with name, address, email, a capitalized last-login date and the
 * number of payment history records stored for that user. onCreateViewHolder inflates a row and
 * caches its five text views in UserHolder, and onBindViewHolder fills them from the user at that
 * position. The payment count is not held on User; it is read on every bind from the database
 * session obtained through ControllerManager. Rows have no click handling.
 */
package com.zalmerel.qhcorp.views.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.entities.PaymentHistoryDao;
import com.zalmerel.qhcorp.model.entities.User;

import java.text.SimpleDateFormat;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserHolder> {

    private List<User> mListUsers;
    private Context mContext;

    public UserAdapter(Context aContext, List<User> aListUsers) {
        this.mListUsers = aListUsers;
        this.mContext = aContext;
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_user, parent, false);
        UserHolder tvh = new UserHolder(itemView);
        return tvh;
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        User user = mListUsers.get(position);
        holder.txtName.setText(user.getName());
        holder.txtAddress.setText(user.getAddress());
        holder.txtEmail.setText(user.getUser_email());
        // Each label is built from a string resource followed by a space. The date's first
        // character is uppercased, so a pattern starting with a lowercase name reads capitalized.
        SimpleDateFormat df = new SimpleDateFormat(mContext.getString(R.string.custom_out_date_format));
        StringBuilder sb = new StringBuilder(df.format(user.getDate()));
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        holder.txtLastLogin.setText(mContext.getString(R.string.last_login) + " " + sb.toString());
        // A count query for PaymentHistoryDao rows whose UserId equals this user's id runs each
        // time the row is bound, so the number reflects the database as of that bind. A user with
        // no payments shows 0.
        holder.txtTotalPayment.setText(mContext.getString(R.string.total_payment) + " " + ControllerManager.Instance().getApplicationController(mContext).getDaoSession().getPaymentHistoryDao().queryBuilder().where(PaymentHistoryDao.Properties.UserId.eq(user.getId())).count());

    }

    @Override
    public int getItemCount() {
        return mListUsers.size();
    }

    public static class UserHolder extends RecyclerView.ViewHolder {

        private TextView txtName;
        private TextView txtLastLogin;
        private TextView txtTotalPayment;
        private TextView txtAddress;
        private TextView txtEmail;


        public UserHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtLastLogin = (TextView) itemView.findViewById(R.id.txtLastLogin);
            txtTotalPayment = (TextView) itemView.findViewById(R.id.txtTotalPayment);
            txtAddress = (TextView) itemView.findViewById(R.id.txtAddress);
            txtEmail = (TextView) itemView.findViewById(R.id.txtEmail);
        }
    }

}
