package com.garbetro.ui;

import android.support.v7.app.AppCompatActivity;

import com.garbetro.app.GarbeTroApplication;

/**
 * Base of the app's activities: tells the application when one of its screens is in the foreground
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        GarbeTroApplication.getInstance().setResumed(true);
    }

    @Override
    protected void onPause() {
        GarbeTroApplication.getInstance().setResumed(false);
        super.onPause();
    }
}
