/*
 * Shows the album screen by inflating its layout when the activity is created, and keeps no state
 * or logic of its own.
 */
package com.rennedor.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rennedor.john.hdwifi.R;

/**
 * The album.
 */
public class PlaybackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
    }
}
