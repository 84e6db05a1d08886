/*
 * Loads a Lesson by file id off the UI thread and hands it to a listener on the UI thread.
 * doInBackground creates a data layer from the stored Context and queries it. Any exception is
 * logged and becomes a null result, which onPostExecute passes to the listener unchanged.
 */
package com.cyrodex.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrodex.model.Lesson;
import com.cyrodex.model.SimpleDataLayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadLessonByFileIdTask extends AsyncTask<String, Void, Lesson> {

    private static final Logger _logger = LoggerFactory.getLogger(LoadLessonByFileIdTask.class);
    private Context _context;

    public interface IResultListener {

        public abstract void complete(Lesson loadedLesson);

    }

    private IResultListener _listener;

    public  LoadLessonByFileIdTask(Context c, IResultListener listener) {

        _context = c;
        _listener = listener;
    }

    @Override
    protected Lesson doInBackground(String... fileId) {

        _logger.debug("Doing in background for {}", fileId[0]);
        Lesson lesson = null;

        try {
            SimpleDataLayer dataLayer = new SimpleDataLayer(_context);
            lesson = dataLayer.getLessonForDisplayByFileId(fileId[0]);
        } catch (Exception ex) {
            _logger.error("Exception downloading lesson", ex);
        }

        return lesson;
    }

    protected void onPostExecute(Lesson l) {

        // this is still in the UI thread
        try {
            // An exception thrown by the listener is caught and logged, so it does not propagate
            // out of onPostExecute.
            _listener.complete(l);
        } catch (Exception ex) {
            _logger.error("Exception downloading lesson", ex);

        }

    }
}
