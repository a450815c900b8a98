/*
 * Runs a background loop that asks the server's get endpoint for data with the device key every
 * two seconds, but only while the app is resumed, online and past user authentication. Each
 * successful response body is rebroadcast locally under LongPollingObservable.BROADCAST_ACTION.
 * onStartCommand builds the connectivity checker, the reusable broadcast intent and an OkHttp
 * client, then calls connect(), which replaces any running worker task. disconnect() stops
 * everything, and onDestroy calls it. Clients in the same process reach the instance through
 * LocalBinder.
 */
package com.garbetro.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.util.InternetStatus;
import com.garbetro.util.LPAsyncTask;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LongPollingClientService extends Service {

	private static final String	TAG							= "LongPollingClientService";
	private static final String	URL_LONG_POLLING_SERVER		= GarbeTroApplication.BASE_SERVER_API_URL + "a-lpool_init/";
	private static final int	SLEEP_ACTIVATE_MORE			= 1000 * 5;
	private static final int	SLEEP_ACTIVATE_1ST			= 500;

	/**
	 * Created along with the service on the main thread, so posted broadcasts run there and not on
	 * the worker.
	 */
	private final Handler		mhandler					= new Handler();

	/**
	 * disconnect() sets this and connect() clears it; once it is true, the worker loop exits after
	 * its current pass.
	 */
	private boolean				isEnd						= false;
	/**
	 * Delay of 500 ms before each attempt in getActivateInfo.
	 */
	private long				sleepTime					= SLEEP_ACTIVATE_1ST;
	private LPAsyncTask<Void, Void, Void> mConnectionThread;
	private InternetStatus		mInternetStatus;
	private OkHttpClient okHttpClient;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// Binder given to clients
	private final IBinder	binder	= new LocalBinder();

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public LongPollingClientService getService() {
			// Return this service so clients can call public methods
			return LongPollingClientService.this;
		}
	}

	public LongPollingClientService () {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		mInternetStatus = new InternetStatus(this);
		mIntent = new Intent(LongPollingObservable.BROADCAST_ACTION);
		okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(getResources().getInteger(R.integer.long_poling_connection_timeout), TimeUnit.MILLISECONDS)
				.build();

		connect();
		return result;
	}

	/**
	 * Posts to the main thread, so the shared mIntent is filled and sent there one payload at a
	 * time; each post overwrites the EXP_DATA extra before sending.
	 */
	private void notifyObservers(final String jsonArrayDatas) {
		mhandler.post(new Runnable() {
			public void run() {
				mIntent.putExtra(LongPollingObservable.EXP_DATA, jsonArrayDatas);
				LocalBroadcastManager.getInstance(LongPollingClientService.this).sendBroadcast(mIntent);
			}
		});

	}

	private Intent	mIntent;

	/**
	 * Retries the get request until a response reports errno 0 or the worker task is cancelled. It
	 * sleeps sleepTime before each attempt and skips the request while the app is not resumed.
	 * errno starts at -1, so exceptions and background passes keep the loop going. Returns the
	 * last parsed JSON, or null if no response arrived. mConnectionThread must already exist, so
	 * connect() has to run first.
	 */
	private JSONObject getActivateInfo() {
		int errno = -1;
		JSONObject jsRes = null;
		while (!mConnectionThread.isCancelled()) {
			try {
				try {
					Thread.sleep(sleepTime);

				} catch (final InterruptedException e) {
				}
				if (mConnectionThread.isCancelled()) {
					return jsRes;
				}
				if (GarbeTroApplication.getInstance().isResumed()) {
					Log.d("TEST", "Try to connect longpolling server");
					final GarbeTroResponse response = GarbeTroApplication.getInstance().getAccountService()
							.httpRequestWrapper(GarbeTroApplication.BASE_SERVER_API_URL + "get/?key=" + GarbeTroApplication.android_id,
									null, false);
					Log.d("TEST", "longpolling server response:" + response.strServerResponse);
					errno = response.errno;
					jsRes = response.jsResponse;
				}
				else {
					Log.d(TAG, "getActivateInfo: application is in background");
				}
			}
			catch (final Exception e1) {
				Log.e(TAG, "", e1);
			}
			if (errno == 0)
				break;
		}
		return jsRes;

	}

	/**
	 * Tells any previous worker to stop first, then clears isEnd so the new loop is not ended by
	 * that same disconnect.
	 */
	private void connect() {

		disconnect();
		isEnd = false;

		mConnectionThread = new LPAsyncTask<Void, Void, Void>(null) {

			@Override
			protected Void doInBackground(Void... voids) {
				while (!isCancelled()) {
					try {
						// Polls only when all four conditions hold; otherwise the loop waits 20 s
						// before checking again.
						if (GarbeTroApplication.getInstance() != null && GarbeTroApplication.getInstance().isResumed()
								&& mInternetStatus.isOnline() && GarbeTroApplication.getInstance().getApplicationStatus() >= GarbeTroApplication.APP_STATUS_USER_AUTH) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
							GarbeTroResponse response = GarbeTroApplication.getInstance().getAccountService().getHttpUtil()
									.httpRequestWrapper(GarbeTroApplication.BASE_SERVER_API_URL + "get/?key=" + GarbeTroApplication.android_id,
											null, 0, R.string.err_unknown, "lp", false);
							if (response.ok) {
								notifyObservers(response.strServerResponse);
							}
						} else {
							try {
								Thread.sleep(20000);
							} catch (InterruptedException e) {
							}
							if (isCancelled()) {
								return null;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
						}
					}

					if (isEnd) {
						break;
					}
				}
				return null;
			}
		};
		mConnectionThread.executeInThreadPool();
	}

	/**
	 * isEnd ends the loop after its current pass, cancelAll aborts calls made through
	 * okHttpClient, and cancel(true) marks the task for its isCancelled() checks.
	 */
	public void disconnect() {
		isEnd = true;
		if (okHttpClient != null) {
			okHttpClient.dispatcher().cancelAll();
		}
		if (mConnectionThread != null) {
			mConnectionThread.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	/**
	 * Blocking GET on the calling thread. Any failure, including a call made before onStartCommand
	 * has built okHttpClient, yields an empty string.
	 */
	public String sendHttp(String url) {
		Request request = new Request.Builder()
				.url(url)
				.build();
		try {
			Response response = okHttpClient.newCall(request).execute();
			return response.body().string();
		} catch (Exception e) {
			return "";
		}
	}
}
