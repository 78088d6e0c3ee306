package com.norvenia.kbd.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.MainActivity;

/**
 * Entry of processing started from the keyboard (OpeProcessor actions 4 and 5): the keyboard
 * gets its results itself, so opening this screen brings the app forward.
 */
public class KbdResultActivity extends AppCompatActivity {

    public static final String ANALYTICS_NAME = "keyboard";

    public static Intent getLaunchIntent() {
        return new Intent().setClassName(BuildConfig.APPLICATION_ID, KbdResultActivity.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(MainActivity.createLaunchIntent(this));
        finish();
    }
}
