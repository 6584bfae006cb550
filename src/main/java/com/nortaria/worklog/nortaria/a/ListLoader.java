/*
 * Loader that fetches a list subclass in the background through the subclass's fetchData and
 * caches the newest list in data, delivering it while started. A list is released by emptying it
 * in place when it is replaced, when a load is canceled or when the loader is reset. Receivers
 * must not expect a delivered list to keep its contents after that. onStartLoading redelivers the
 * cached list and reloads when content changed or nothing usable is cached.
 */
package com.nortaria.worklog.nortaria.a;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public abstract class ListLoader<E extends List<?>> extends AsyncTaskLoader {
    protected E data = null;

    public ListLoader(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCanceled(Object o) {
        // A canceled load's result is emptied instead of delivered.
        releaseList((E) o);
    }

    public void replaceData(E list) {
        // The loader has been reset, so the new data is released instead of delivered
        if (isReset()) {
            clearList(list);
            return;
        }

        E oldData = data;
        data = list;

        if (isStarted()) {
            super.deliverResult(list);
        }

        // The old list is emptied only when it is a different object, so redelivering the same
        // list, as onStartLoading does, keeps its contents.
        if (oldData != null && oldData != list) {
            if (oldData.size() > 0) {
                clearList(oldData);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deliverResult(Object o) {
        replaceData((E) o);
    }

    public E loadData() {
        return fetchData();
    }

    protected abstract E fetchData();

    public void releaseList(E list) {
        if (list != null) {
            if (list.size() > 0) {
                clearList(list);
            }
        }
    }

    protected void clearList(E list) {
        if (list != null && list.size() > 0) {
            // Removing from the end avoids shifting the remaining elements on each removal.
            for (int i = list.size() - 1; i >= 0; i--) {
                list.remove(i);
            }
        }
    }

    @Override
    public Object loadInBackground() {
        return loadData();
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            replaceData(data);
        }

        // An empty list counts as not loaded, so an empty result triggers a new load every time
        // the loader starts.
        if (takeContentChanged() || data == null || data.size() == 0) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels any running load before the cached list is emptied.
        onStopLoading();

        if (data != null) {
            if (data.size() > 0)
                clearList(data);
            data = null;
        }
    }
}
