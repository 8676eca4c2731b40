/*
 * Binds the update screen's toolbar, its three version and feature text views, the refuse and
 * download buttons and the features panel to the activity's fields by layout id, and clears them
 * on unbind. The refuse button comes from R.id.btnRechazar and the download button from
 * R.id.btnAceptar. findRequiredViewAsType throws when a view is missing or of another type, so the
 * layout must contain all seven views. A second unbind throws because target is already null.
 */
package com.zalmerel.qhcorp.views.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalmerel.qhcorp.R;

public class ApkActivity_ViewBinding implements Unbinder {
    private ApkActivity target;

    public ApkActivity_ViewBinding(ApkActivity target) {
        // With no explicit root, the whole window's decor view is searched.
        this(target, target.getWindow().getDecorView());
    }

    public ApkActivity_ViewBinding(ApkActivity target, View source) {
        this.target = target;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.txtVersionInstalled = Utils.findRequiredViewAsType(source, R.id.txtVersionInstalled, "field 'txtVersionInstalled'", TextView.class);
        target.txtVersionUpdate = Utils.findRequiredViewAsType(source, R.id.txtVersionUpdate, "field 'txtVersionUpdate'", TextView.class);
        target.btnRefuse = Utils.findRequiredViewAsType(source, R.id.btnRechazar, "field 'btnRefuse'", Button.class);
        target.btnDownload = Utils.findRequiredViewAsType(source, R.id.btnAceptar, "field 'btnDownload'", Button.class);
        target.rlyInfo = Utils.findRequiredViewAsType(source, R.id.rlyInfo, "field 'rlyInfo'", RelativeLayout.class);
        target.txtInfoUpdate = Utils.findRequiredViewAsType(source, R.id.txtInfoUpdate, "field 'txtInfoUpdate'", TextView.class);
    }

    @Override
    public void unbind() {
        ApkActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.txtVersionInstalled = null;
        target.txtVersionUpdate = null;
        target.btnRefuse = null;
        target.btnDownload = null;
        target.rlyInfo = null;
        target.txtInfoUpdate = null;
    }
}
