/*
 * Turns the service's local broadcasts into Observable notifications: the constructor registers a
 * receiver for BROADCAST_ACTION, and each broadcast that has extras stores its EXP_DATA value and
 * passes it to observers.
 */
package com.garbetro.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Observable;

public class LongPollingObservable extends Observable {

	public static final String VALUE_NEW_MEETINGS = "look_new";
	public static final String VALUE_NEW_SYMPATHY = "like_new";
	public static final String VALUE_NEW_MESSAGE = "newmess";
	public boolean changedMeetings = false;
	public boolean changedSympathy = false;

	//intent used for update message in the long polling mode
	public static final String EXP_DATA			= "data";
	public static final String BROADCAST_ACTION = "LongPollingObservable";
    private Object mLastData = null;


	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getExtras() != null) {
				mLastData = intent.getExtras().get(EXP_DATA);
				// Observable notifies only when the changed flag is set, and notifyObservers
				// clears it again, so this call is needed for every payload.
				setChanged();
				notifyObservers(mLastData);
			}
		}
	};

	public LongPollingObservable(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
	}

	/**
	 * Null until the first broadcast arrives.
	 */
	public Object getLastData() {
		return mLastData;
	}

}
