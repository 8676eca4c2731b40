/*
 * Binds the crash screen's send, upgrade, restart and close buttons and its error text view to the
 * activity's fields by layout id, and clears them again on unbind. The one-argument constructor
 * searches the activity's decor view. findRequiredViewAsType throws if a view is missing or has
 * the wrong type, and a second unbind throws because target is already null.
 */
package com.zalmerel.qhcorp.trycatch;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalmerel.qhcorp.R;

public class CustomErrorActivity_ViewBinding implements Unbinder {
    private CustomErrorActivity target;

    public CustomErrorActivity_ViewBinding(CustomErrorActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public CustomErrorActivity_ViewBinding(CustomErrorActivity target, View source) {
        this.target = target;
        target.sendButton = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'sendButton'", Button.class);
        target.upgradeButton = Utils.findRequiredViewAsType(source, R.id.upgrade_button, "field 'upgradeButton'", Button.class);
        target.errorDetailsText = Utils.findRequiredViewAsType(source, R.id.error_details, "field 'errorDetailsText'", TextView.class);
        target.restartButton = Utils.findRequiredViewAsType(source, R.id.restart_button, "field 'restartButton'", Button.class);
        target.closeButton = Utils.findRequiredViewAsType(source, R.id.closeButton, "field 'closeButton'", Button.class);
    }

    @Override
    public void unbind() {
        CustomErrorActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later unbind fail at once instead of touching the
        // activity again.
        this.target = null;

        target.sendButton = null;
        target.upgradeButton = null;
        target.errorDetailsText = null;
        target.restartButton = null;
        target.closeButton = null;
    }
}
