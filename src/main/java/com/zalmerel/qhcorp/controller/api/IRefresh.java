package com.zalmerel.qhcorp.controller.api;

import com.zalmerel.qhcorp.views.common.RefreshCriteria;
import java.util.HashMap;

/**
 * Host that reloads its list for a criteria.
 */
public interface IRefresh {
    void refresh(RefreshCriteria criteria, HashMap<String, Object> data);
}
