package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbetro.util.LPAsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Endless list adapter (after cwac-endless EndlessAdapter): wraps a ListAdapter and adds a pending row.
 * When the pending row is asked for, cacheInBackground() loads data in the background, then
 * appendCachedData() adds it to the wrapped adapter on the UI thread.
 * The pending row is at the bottom, or at the top when fromTop is set (loading older items, reloading).
 */
public abstract class LPEndlessAdapter extends BaseAdapter {

    private static final String TAG = "LPEndlessAdapter";

    /** whether the pending row is shown (more data to load) */
    public AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    /** the load was started by a pull to refresh / reload */
    public AtomicBoolean fromPull = new AtomicBoolean(false);
    /** no load has finished yet */
    public AtomicBoolean is1stCall = new AtomicBoolean(true);
    /** the load was requested by the user or the app, not by scrolling; cleared when a load finishes */
    public AtomicBoolean manualUpdate = new AtomicBoolean(false);

    private final ListAdapter wrapped;
    private final Context context;
    private final int pendingResource;
    private View pendingView;
    private boolean fromTop = false;

    public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        this.context = context;
        this.wrapped = wrapped;
        this.pendingResource = pendingResource;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Loads the next data in the background
     *
     * @return whether there is more to load after it
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Adds the data loaded by cacheInBackground() to the wrapped adapter (UI thread)
     */
    protected abstract void appendCachedData();

    /**
     * Called by the owner before restartAppending() to choose how the next load goes
     */
    public abstract void prepareAppendTask();

    /**
     * Called when a load has finished, after appendCachedData()
     */
    protected abstract void cleanUpAppendTask();

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    public boolean getFromTop() {
        return fromTop;
    }

    public void setFromTop(boolean fromTop) {
        if (this.fromTop != fromTop) {
            this.fromTop = fromTop;
            if (keepOnAppending.get()) notifyDataSetChanged();
        }
    }

    /**
     * Shows the pending row again, so the next load starts when it is displayed
     */
    public void restartAppending() {
        setKeepOnAppending(true);
    }

    private void setKeepOnAppending(boolean newValue) {
        boolean same = newValue == keepOnAppending.get();
        keepOnAppending.set(newValue);
        if (!same) notifyDataSetChanged();
    }

    private boolean isPendingPosition(int position) {
        if (!keepOnAppending.get()) return false;
        return fromTop ? position == 0 : position >= wrapped.getCount();
    }

    /** position in the wrapped adapter */
    private int toWrapped(int position) {
        return fromTop && keepOnAppending.get() ? position - 1 : position;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending.get() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPendingPosition(position) ? null : wrapped.getItem(toWrapped(position));
    }

    @Override
    public long getItemId(int position) {
        return isPendingPosition(position) ? -1 : wrapped.getItemId(toWrapped(position));
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingPosition(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(toWrapped(position));
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingPosition(position) && wrapped.isEnabled(toWrapped(position));
    }

    /**
     * Asking for the pending row (any position past the items when it is at the bottom)
     * starts a load unless one is running
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isPendingPosition(position)) {
            if (pendingView == null) {
                pendingView = getPendingView(parent);
                new AppendTask().executeInThreadPool();
            }
            return pendingView;
        }
        return wrapped.getView(toWrapped(position), convertView, parent);
    }

    protected View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(pendingResource, parent, false);
    }

    private class AppendTask extends LPAsyncTask<Void, Void, Exception> {
        private boolean keep;

        AppendTask() {
            super(null);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                keep = cacheInBackground();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            if (e == null) {
                keepOnAppending.set(keep);
                appendCachedData();
            } else {
                Log.e(TAG, "Exception in cacheInBackground()", e);
                keepOnAppending.set(false);
            }
            cleanUpAppendTask();
            manualUpdate.set(false);
            pendingView = null;
            notifyDataSetChanged();
        }
    }
}
