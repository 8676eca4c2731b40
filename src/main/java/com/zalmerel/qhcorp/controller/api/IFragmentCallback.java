package com.zalmerel.qhcorp.controller.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * A step of a flow: its host and the values it hands on.
 */
public interface IFragmentCallback {
    void setFragmentCallback(Activity aCallback);

    Bundle onClick();
}
