package com.zalmerel.qhcorp.views.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zalmerel.qhcorp.controller.api.IFragmentCallback;

/**
 * Base fragment class to be implemented by other fragments.
 */
public abstract class BaseFragment extends Fragment implements IFragmentCallback{

    /**
     * Null until the host activity calls setFragmentCallback.
     */
    protected Activity mActivityCallback = null;


    @Override
    public void setFragmentCallback(Activity aCallback) {
        mActivityCallback = aCallback;
    }

}
