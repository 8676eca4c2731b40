/*
 * Connects AppSettingBottomSheet to its layout: ButterKnife.bind(this, view) in setupDialog
 * constructs this class, which assigns the sheet's six annotated view fields by id. unbind later
 * sets those fields back to null and drops its own target reference, so the views can be released
 * once the sheet is done.
 */
package com.zalmerel.qhcorp.views.widget;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalmerel.qhcorp.R;

/**
 * Fills the sheet's bound fields from the inflated view. Each lookup throws if the id is
 * absent or the view has another type.
 */
public class AppSettingBottomSheet_ViewBinding implements Unbinder {
    /**
     * Held only from construction until unbind; null marks the bindings as cleared.
     */
    private AppSettingBottomSheet target;

    @UiThread
    public AppSettingBottomSheet_ViewBinding(AppSettingBottomSheet target, View source) {
        this.target = target;

        // The quoted field description is used only in the exception message when a lookup fails.
        target.btnApkSetting = Utils.findRequiredViewAsType(source, R.id.btnApkSetting, "field 'btnApkSetting'", LinearLayout.class);
        target.txtUpdateVersion = Utils.findRequiredViewAsType(source, R.id.txtUpdateVersion, "field 'txtUpdateVersion'", TextView.class);
        target.switchRequestByNauta = Utils.findRequiredViewAsType(source, R.id.switchRequestByNauta, "field 'switchRequestByNauta'", Switch.class);
        target.edtEmailNauta = Utils.findRequiredViewAsType(source, R.id.edtEmailNauta, "field 'edtEmailNauta'", EditText.class);
        target.edtPasswordNauta = Utils.findRequiredViewAsType(source, R.id.edtPasswordNauta, "field 'edtPasswordNauta'", EditText.class);
        target.btnSaveNauta = Utils.findRequiredViewAsType(source, R.id.btnSaveNauta, "field 'btnSaveNauta'", Button.class);
    }

    /**
     * Clears the fields. A second call throws, because target is already null.
     */
    @Override
    public void unbind() {
        AppSettingBottomSheet target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnApkSetting = null;
        target.txtUpdateVersion = null;
        target.switchRequestByNauta = null;
        target.edtEmailNauta = null;
        target.edtPasswordNauta = null;
        target.btnSaveNauta = null;
    }
}
