/*
 * Single callback that receives a success flag and a keyed result map.
 */
package com.zalmerel.qhcorp.views.impl;

import java.util.HashMap;

public interface INauta {
    void getResult(boolean status, HashMap<String, Object> data);
}
