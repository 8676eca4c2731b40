package com.zalmerel.qhcorp.views.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The main screen.
 */
public class MainActivity extends AppCompatActivity {
}
