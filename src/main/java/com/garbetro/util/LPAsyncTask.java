package com.garbetro.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * AsyncTask run on the thread pool which shows a progress dialog over the given activity
 * while it works. Subclasses that override onPreExecute/onPostExecute call super.
 */
public abstract class LPAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Context mContext;
    private ProgressDialog mProgressDialog;
    private boolean mCancelable = true;

    /** show the progress dialog (only possible when the context is an Activity) */
    protected boolean showDialog = true;

    /**
     * @param context Activity to show the progress dialog over; any other context or null shows none
     */
    public LPAsyncTask(Context context) {
        mContext = context;
    }

    /**
     * @param cancelable whether the user may cancel the task (by cancelling its dialog)
     */
    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(cancelable);
        }
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    /**
     * Cancels the task and hides its dialog
     */
    public void lpCancel() {
        cancel(true);
        dismissDialog();
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeInThreadPool(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected void onPreExecute() {
        if (showDialog && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            try {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(mCancelable);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            } catch (Exception e) {
                // the activity window is gone
                mProgressDialog = null;
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        dismissDialog();
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
    }

    private void dismissDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                // the activity window is gone
            }
            mProgressDialog = null;
        }
    }
}
