/*
 * Blocks the user on a "no connection" screen until the account service reports it is online, then
 * closes itself. A background task polls `isOnline(false)` every 50 ms. When it sees the app
 * online it calls `finish()` and clears `AccountService.noInternetStubAlreadyShown`.
 * `recreateHome` does the same check once, on demand.
 */
package com.garbetro.ui;

import android.os.Bundle;
import android.view.View;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.AccountService;
import com.garbetro.util.LPAsyncTask;

public class NoConnectionActivity extends BaseActivity {

	private LPAsyncTask<Void, Void, Void> waitOnlineTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_connection);
		waitOnlineTask = new LPAsyncTask<Void, Void, Void>(null) {

			@Override
			protected Void doInBackground(Void... params) {
				// The loop sleeps before each check and tests `isCancelled()` on every pass. After
				// `onDestroy` cancels the task, the thread therefore stops within about one 50 ms
				// step, without waiting to come online.
				do {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					if (isCancelled()) {
						return null;
					}
				} while (!GarbeTroApplication.getInstance().getAccountService()
						.isOnline(false));
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				finish();
				AccountService.noInternetStubAlreadyShown=false;
			}

		};
		waitOnlineTask.executeInThreadPool();
	}

	@Override
	protected void onDestroy() {
		waitOnlineTask.cancel(false);
		super.onDestroy();
	}

	/**
	 * Left empty so Back cannot dismiss the screen while offline.
	 */
	@Override
	public void onBackPressed() {
	}

	public void recreateHome(View v) {
		if (GarbeTroApplication.getInstance().getAccountService().isOnline(false)) {
			AccountService.noInternetStubAlreadyShown=false;
			finish();
		}
	}
}
