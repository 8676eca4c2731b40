/*
 * Activity base that forwards onCreate to AppCompatActivity and adds nothing of its own.
 */
package com.zalmerel.qhcorp.views.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
