package com.zalmerel.qhcorp.views.widget;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalmerel.qhcorp.R;

/**
 * Fills the sheet's two bound fields from the inflated view. Each lookup throws if the id is
 * absent or the view has another type.
 */
public class AppSettingBottomSheet_ViewBinding implements Unbinder {
    private AppSettingBottomSheet target;

    @UiThread
    public AppSettingBottomSheet_ViewBinding(AppSettingBottomSheet target, View source) {
        this.target = target;

        target.btnApkSetting = Utils.findRequiredViewAsType(source, R.id.btnApkSetting, "field 'btnApkSetting'", LinearLayout.class);
        target.txtUpdateVersion = Utils.findRequiredViewAsType(source, R.id.txtUpdateVersion, "field 'txtUpdateVersion'", TextView.class);
    }

    /**
     * Clears both fields. A second call throws, because target is already null.
     */
    @Override
    public void unbind() {
        AppSettingBottomSheet target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnApkSetting = null;
        target.txtUpdateVersion = null;
    }
}
