/*
 * Shows the help screen for connecting to the device by inflating its layout on creation, and
 * keeps no other state or behaviour.
 */
package com.rennedor.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rennedor.john.hdwifi.R;

/**
 * Help on connecting to the device.
 */
public class NotConnectedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_connected);
    }
}
