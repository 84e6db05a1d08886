package com.cyrodex.model;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads a list in the background; the list last delivered is kept, handed out by getList and
 * delivered again when the loader is started again.
 */
public abstract class ListLoader<T> extends AsyncTaskLoader<List<T>> {
    private List<T> _list = null;

    public ListLoader(Context ctx) {
        super(ctx);
    }

    protected abstract List<T> createList();

    public List<T> getList() {
        return _list;
    }

    @Override
    public List<T> loadInBackground() {
        return createList();
    }

    @Override
    public void deliverResult(List<T> list) {
        if (isReset())
            return;
        _list = list;
        if (isStarted())
            super.deliverResult(list);
    }

    @Override
    protected void onStartLoading() {
        if (_list != null)
            deliverResult(_list);
        if (_list == null || takeContentChanged())
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        _list = null;
    }
}
