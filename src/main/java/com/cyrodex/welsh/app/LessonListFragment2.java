/*
 * Shows the lessons of one region and course, and lets the user play a lesson or start and cancel
 * its download. changeCourse drives a single LessonListLoader through the LoaderManager.
 * onLoadFinished installs a new LessonListAdaptor and keeps the loader, whose list later serves
 * item clicks and in-place refreshes. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, handles two broadcasts: a lesson update reloads that one lesson in
 * the background and swaps it into the list, and a completed course sync restarts the loader.
 */
package com.cyrodex.welsh.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrodex.SystemHelper;
import com.cyrodex.asynctask.LoadLessonByFileIdTask;
import com.cyrodex.broadcast.Definition;
import com.cyrodex.model.Lesson;
import com.cyrodex.model.LessonListLoader;
import com.cyrodex.service.DownloadService;
import com.cyrodex.welsh.app1.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LessonListFragment2 extends ListFragment {

    private LessonDownloadBroadcastReceiverSimple _downloadReceiverSimple;
    /**
     * Null until the first load finishes. changeCourse uses it to choose between starting and
     * restarting the loader, and the sync handler uses it to skip restarts before any list exists.
     */
    private LessonListLoader _lessonListLoader = null;
    private String _currentCourse = null;
    private String _currentRegion = null;
    private static final Logger _logger = LoggerFactory.getLogger(LessonListFragment2.class);
    private View _theLayout = null;

    /**
     * initLoader and restartLoader share this one ID, so a restart replaces the existing list
     * loader.
     */
    private static final int LOADER_ID_LIST = 0;

    public LessonListFragment2()
    {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Positions are looked up in the loader's list, not through the adapter.
        Lesson lesson = _lessonListLoader.getList().get(position);

        // A playable lesson opens the lesson screen for its file; otherwise the click acts on the
        // download.
        if (lesson.getIsValidForPlayer()) {
            getActivity().startActivity(ViewLessonActivity.getLaunchIntent(getActivity(), lesson.FileIdentifier));
        } else {
            // not a valid file for the player - display download action
            if (!SystemHelper.isDownloadManagerSupported()) {
                // Without download manager support the click only shows this message and returns.
                Toast.makeText(getActivity(), getActivity().getString(R.string.message_download_not_supported), Toast.LENGTH_LONG).show();
                return;
            }

            // A pending or running download is cancelled first. If the lesson also counts as
            // downloadable, a new request follows; each is sent as its own DownloadService start.
            if (lesson.getIsDownloadPending() || lesson.getIsDownloadInProgress()) {
                // stop any existing download
                getActivity().startService(DownloadService.getDownloadCancelIntent(getActivity(), lesson.FileIdentifier));
            }

            if (lesson.getIsDownloadPossible()) {
                // user has requested this file - enqueue a download
                getActivity().startService(DownloadService.getDownloadFileIntent(getActivity(), lesson.FileIdentifier));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _logger.debug("start");

        // initialise the running downloads
        _downloadReceiverSimple = new LessonDownloadBroadcastReceiverSimple();

        // Registered with the activity's context here and unregistered with it in onDestroy, so
        // updates keep arriving while the fragment is paused.
        _downloadReceiverSimple.register(getActivity());

    }

    private void showLessons(List<Lesson> lessons) {
        setListAdapter(new LessonListAdaptor(getActivity(), lessons));
    }

    private Loader<List<Lesson>> getLessonLoader() {
        return new LessonListLoader(getActivity(), _currentCourse, _currentRegion);
    }

    private LoaderManager.LoaderCallbacks<List<Lesson>> getLessonLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<List<Lesson>>() {

            @Override
            public void onLoadFinished(Loader<List<Lesson>> listLoader, List<Lesson> lessons) {

                _logger.debug("Lesson onLoadFinished");
                // Keeping the loader gives later clicks and refreshes access to the loaded list.
                _lessonListLoader = (LessonListLoader) listLoader;
                showLessons(lessons);
            }

            @Override
            public void onLoaderReset(Loader<List<Lesson>> listLoader) {
            }

            @Override
            public Loader<List<Lesson>> onCreateLoader(int i, Bundle bundle) {
                return getLessonLoader();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _theLayout = inflater.inflate(R.layout.lessonlist_layout2, container, false);

        return _theLayout;
    }

    @Override
    public void onPause() {
        _logger.debug("start");
        super.onPause();
    }

    @Override
    public void onResume() {
        _logger.debug("start");
        super.onResume();
    }

    public void changeCourse(String regionId, String courseId) {

        // The selection is stored before the check so that getLessonLoader builds the loader for
        // it.
        _currentCourse = courseId;
        _currentRegion = regionId;

        // Example: the first call with both IDs set starts the loader, and a later call with a
        // different course restarts it. A call passing the same String objects does nothing,
        // because the comparison uses != (by reference), not equals.
        if (regionId != null && courseId != null)
        {
            LoaderManager manager = this.getLoaderManager();

            if (_lessonListLoader == null)
            {
                manager.initLoader(LOADER_ID_LIST, null, getLessonLoaderCallbacks());
            }
            else if (_lessonListLoader.getCourse() != _currentCourse || _lessonListLoader.getRegion() != _currentRegion)
            {
                getLoaderManager().restartLoader(LOADER_ID_LIST, null, getLessonLoaderCallbacks());
            }
        }
        else
        {
            // null course selected, reset loader
            if (_lessonListLoader != null) {
                // With either ID null, the existing loader is reset rather than restarted.
                _lessonListLoader.reset();
            }
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _downloadReceiverSimple.unregister(getActivity());
    }

    /**
     * Updates the details relating to a single lesson entry in the displayed list
     * @param latestLessonDetails a current snapshot of the lesson which is to be refreshed in the UI
     */
    public void refreshLesson(Lesson latestLessonDetails) {

        _logger.debug("updating lesson {}", latestLessonDetails.FileIdentifier);

        LessonListAdaptor adapter = (LessonListAdaptor) getListAdapter();

        // Only the first entry with a matching file identifier is replaced. If none matches, the
        // list is unchanged but the adapter is still told to redraw.
        List<Lesson> lessons = _lessonListLoader.getList();

        // replace the item with the same file ID
        for (int i = 0; i < lessons.size(); i++) {
            if (lessons.get(i).FileIdentifier.equals(latestLessonDetails.FileIdentifier)) {
                lessons.set(i,latestLessonDetails);
                // done, the element is in the list
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    public class LessonDownloadBroadcastReceiverSimple extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Definition.ActionLessonIntent.UPDATE)) {

                // the download state of this file has been updated
                Definition.ActionLessonIntent wrapper = new Definition.ActionLessonIntent(intent);

                // fetch details of the updated lesson
                LoadLessonByFileIdTask loadLessonTask = new LoadLessonByFileIdTask(getActivity(), new LoadLessonByFileIdTask.IResultListener() {
                    @Override
                    public void complete(Lesson lesson) {
                        refreshLesson(lesson);
                    }
                });

                // The reload runs in the background; refreshLesson is called from the task's
                // completion callback with the fresh lesson.
                loadLessonTask.execute(wrapper.getMediaFileId());
            }

            // A sync restarts the loader only once a list has loaded, so no loader starts before a
            // course is chosen.
            if (intent.getAction().equals(Definition.ActionCourseSync.COMPLETED) && _lessonListLoader != null) {
                // the course data has been updated - requery the lessons
                getLoaderManager().restartLoader(LOADER_ID_LIST, null, getLessonLoaderCallbacks());
            }

        }

        public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

        public void register(Context context) {
            // This single filter also carries the course sync action below, so one receiver
            // handles both kinds of broadcast.
            IntentFilter lessonDownloadCompleteIntent = new IntentFilter();
            lessonDownloadCompleteIntent.addAction(Definition.ActionLessonIntent.UPDATE);
            // An intent matches when each of its categories is listed here, so lesson updates and
            // course sync broadcasts both get through.
            lessonDownloadCompleteIntent.addCategory(Definition.CATEGORY_LESSON);

            lessonDownloadCompleteIntent.addCategory(Definition.CATEGORY_COURSE_SYNC);
            // only the sync post action event
            lessonDownloadCompleteIntent.addAction(Definition.ActionCourseSync.COMPLETED);

            LocalBroadcastManager.getInstance(context).registerReceiver(this, lessonDownloadCompleteIntent);
        }
    }

}
