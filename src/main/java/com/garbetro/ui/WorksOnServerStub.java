/*
 * Shows the activity_works_on_server screen; recreateHome resets the application status to
 * unknown, starts SplashActivity and finishes this activity.
 */
package com.garbetro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;

public class WorksOnServerStub extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_works_on_server);
		Log.v("TEST", "Start WorksOnServerStub");
	}

	public void recreateHome(View v) {
		GarbeTroApplication.getInstance().setApplicationStatus(GarbeTroApplication.APP_STATUS_UNKNOWN);
		startActivity(new Intent(this, SplashActivity.class));
		finish();
    }
}
