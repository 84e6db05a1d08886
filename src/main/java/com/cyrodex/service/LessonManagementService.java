/*
 * Handles lesson maintenance requests queued to an IntentService, one at a time on its worker
 * thread, chosen by the intent action. The metadata action synchronises course data through
 * CourseSynchronisation, setting IsCourseSyncRunning and broadcasting start and completion around
 * it. The delete action clears a lesson's local file status, removes the file and resets the
 * current lesson if it was the one deleted. An unresolvable host is reported to the user; other
 * failures go to SystemHelper.handleException.
 */
package com.cyrodex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyrodex.Settings;
import com.cyrodex.SystemHelper;
import com.cyrodex.broadcast.Definition;
import com.cyrodex.data.CrudOperations;
import com.cyrodex.data.SqlDatabaseHelper;
import com.cyrodex.exception.NoExternalFileDirectoryException;
import com.cyrodex.model.LessonForPlayback;
import com.cyrodex.model.SimpleDataLayer;
import com.cyrodex.web.Session;
import com.cyrodex.welsh.app1.R;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ALL")
public class LessonManagementService extends IntentService {

    //region constants

    public static final String ACTION_SCAN_FOR_LESSONS = "com.cyrodex.lesson.SCAN";
    public static final String ACTION_DELETE_LESSON = "com.cyrodex.lesson.DELETE";
    public static final String ACTION_DOWNLOAD_META_DATA = "com.cyrodex.lessons.DOWNLOAD";

    private static final Logger LOGGER = LoggerFactory.getLogger(LessonManagementService.class);

    //endregion

    public static boolean IsCourseSyncRunning = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public LessonManagementService() {
        super("Lesson Management Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent.getAction().equals(ACTION_DOWNLOAD_META_DATA)) {
                try {
                    // Set before the STARTED broadcast, so receivers reading the flag see the sync
                    // as running.
                    IsCourseSyncRunning = true;
                    Definition.broadcast(this, Definition.CATEGORY_COURSE_SYNC, Definition.ActionCourseSync.STARTED);
                    downloadCourseMetaData();
                }  catch (NoExternalFileDirectoryException ne) {
                    // Only a missing external file directory gets a storage message here.
                    Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_no_storage));
                } finally {
                    // Any other exception reaches the outer handlers, and this still clears
                    // IsCourseSyncRunning and broadcasts completion on every path.
                    IsCourseSyncRunning = false;
                    Definition.broadcast(this, Definition.CATEGORY_COURSE_SYNC, Definition.ActionCourseSync.COMPLETED);
                }
            }
            if (intent.getAction().equals(ACTION_DELETE_LESSON)) {
                if (!SystemHelper.isStorageAvailable()) {
                    Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_no_storage));
                    return;
                }

                Bundle parameters = intent.getExtras();
                // The id is the one stored by getLessonDeleteIntent.
                String mediaFileId = parameters.getString(IntentParameters.MEDIA_FILE_ID);
                SimpleDataLayer simpleDataLayer = new SimpleDataLayer(this);
                LessonForPlayback lesson = simpleDataLayer.getLessonForPlaybackByFileId(mediaFileId);

                CrudOperations dataLayer = new CrudOperations(this);
                // The stored local file status is reset first, then the file itself is removed.
                dataLayer.saveMediaFileResetLocalFileStatus(mediaFileId);

                // A lesson without a file name has no file to delete.
                if (lesson.getFileName() != null && lesson.getFile(this).exists()) {
                    lesson.getFile(this).delete();
                }

                Settings s = new Settings(this);
                // If the deleted lesson was current, the saved current lesson becomes an empty id.
                if (s.getCurrentLesson().equals(mediaFileId)) {
                    s.saveCurrentLesson("");
                }

                Definition.ActionLessonIntent.broadcastLessonUpdated(this, mediaFileId);
            }

            if (intent.getAction().equals(ACTION_SCAN_FOR_LESSONS)) {
            }
        } catch(UnknownHostException unknownHostEx) {
            // A course host that can't be resolved during synchronisation is shown to the user as
            // a connection failure rather than passed to handleException.
            LOGGER.error("Could not connect to website", unknownHostEx);
            Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_no_network_could_not_connect));
        }
        catch(Exception ex) {
            LOGGER.error("Exception in onHandleIntent", ex);
            SystemHelper.handleException(ex);
        }
    }

    /**
     * Returns early when storage or network is missing, and the caller's finally still broadcasts
     * COMPLETED. Otherwise it downloads course files, synchronises them, removes out-of-date
     * files, then records the sync time and compacts the database.
     */
    private void downloadCourseMetaData() throws Exception {
        if (!SystemHelper.isStorageAvailable()) {
            Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_no_storage));
            return;
        }

        if (!SystemHelper.isNetworkAvailable(this)) {
            Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_no_network));
            return;
        }

        Settings settings = new Settings(this);
        Session s = new Session();
        // The saved logon token reaches the synchroniser through this session.
        s.AccessToken = settings.getLogonToken();

        // Tell the user that we are going to synchronise the course data
        Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_course_sync_started));

        // The synchroniser works under the external file directory and takes the course address
        // from the courses_url resource.
        CourseSynchronisation syncer = new CourseSynchronisation(this, s, SystemHelper.getExternalFileDirectory(this), getString(R.string.courses_url));
        syncer.downloadCourseFiles();
        syncer.synchronise(this);
        syncer.removeOutOfDateFiles(this);

        Settings.setLastCourseSyncRunTime(this);
        SqlDatabaseHelper.compactDatabase();

        // A prompt replaces the completion message only when the synchroniser reports the session
        // invalid and a username is saved.
        if(syncer.getIsUserSessionInvalid() && !new Settings(this).getUsername().equals(""))
            Definition.broadcastUserFeedbackPrompt(this, getString(R.string.message_course_sync_session_invalid));
        else
            Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_course_sync_completed));
    }

    /**
     * The action alone selects the metadata sync; no extras are needed.
     */
    public static Intent getLessonDataDownloadIntent(Context context) {
        Intent i = new Intent(context, LessonManagementService.class);
        i.setAction(LessonManagementService.ACTION_DOWNLOAD_META_DATA);
        return i;
    }

    public static Intent getLessonDeleteIntent(Context context, String mediaFileId) {
        Intent i = new Intent(context, LessonManagementService.class);
        i.setAction(LessonManagementService.ACTION_DELETE_LESSON);
        i.putExtra(IntentParameters.MEDIA_FILE_ID, mediaFileId);

        return i;
    }

    //region intent parameters

    private static class IntentParameters {
        /**
         * Extra key holding the media file id read by the delete action.
         */
        public static final String MEDIA_FILE_ID = "mediaFileId";
    }

    //endregion
}
