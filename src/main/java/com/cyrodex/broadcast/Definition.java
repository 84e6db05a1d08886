/*
 * Defines the category and action strings used for in-app broadcasts through
 * LocalBroadcastManager, plus wrappers that build and read the matching Intents. Senders create an
 * Intent whose action is a message type and which carries one category. Receivers register
 * IntentFilters built from the same constants, so a receiver gets only intents whose action is in
 * its filter and whose category the filter lists. User feedback messages and lesson updates carry
 * their payload as a string extra.
 */
package com.cyrodex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class Definition {

    public static final String CATEGORY_USER_MESSAGE = "userMessage";
    /**
     * Matches all three user-message actions (info, exception, prompt) in the userMessage
     * category, so one receiver can handle every feedback broadcast.
     */
    public static IntentFilter getUserFeedbackMessageFilter() {

        IntentFilter filter = new IntentFilter();
        filter.addCategory(CATEGORY_USER_MESSAGE);
        filter.addAction(Definition.ACTION_USER_MESSAGE_INFO);
        filter.addAction(Definition.ACTION_USER_MESSAGE_EXCEPTION);
        filter.addAction(Definition.ACTION_USER_MESSAGE_PROMPT);

        return filter;

    }

    public static final String ACTION_USER_MESSAGE_INFO = "info";
    public static final String ACTION_USER_MESSAGE_EXCEPTION = "exception";
    public static final String ACTION_USER_MESSAGE_PROMPT = "prompt";



    public static final String CATEGORY_DATA_UPDATED = "dataUpdated";
    public static final String ACTION_DATA_UPDATED_COURSE = "course";
    public static final String ACTION_DATA_UPDATED_LESSON = "lesson";

    public static final String CATEGORY_COURSE_SYNC = "courseSync";

    // Generic wrapper to rule them all
    // probably better to create some interfaces to represent read-only and read-write wrappers for intents
    public static class IntentWrapper {

        /**
         * Shared with subclasses, which read and write extras on it directly.
         */
        protected Intent _intent;

        public IntentWrapper(Intent i) {
            _intent = i;
        }

        /**
         * The Intent(String) constructor already sets the action, so messageType becomes the
         * action and category is added as the only category.
         */
        public IntentWrapper(String category, String messageType) {
            _intent = new Intent(messageType);
            _intent.addCategory(category);
        }

        /**
         * Returns the wrapped Intent itself, so extras set through the wrapper are already on it.
         */
        public Intent toIntent() {
            return _intent;
        }
    }

    public static class UserFeedbackMessageIntentWrapper extends IntentWrapper {

        /**
         * Wraps a received intent for reading; nothing is added to it.
         */
        public UserFeedbackMessageIntentWrapper(Intent i) {
            super(i);

        }

        public UserFeedbackMessageIntentWrapper(String message) {

            super(CATEGORY_USER_MESSAGE, ACTION_USER_MESSAGE_INFO);
            _intent.setAction(ACTION_USER_MESSAGE_INFO);

            setMessage(message);
        }

        public UserFeedbackMessageIntentWrapper(String message, String messageType) {

            super(CATEGORY_USER_MESSAGE, messageType);
            _intent.setAction(messageType);

            setMessage(message);
        }

        public String getMessage() {

            // Both sides use the key message, so this reads exactly what setMessage stored on the
            // sending side.
            return _intent.getExtras().getString("message");
        }

        private void setMessage(String message) {

            _intent.putExtra("message", message);
        }
    }

    public static class ActionDataUpdate {

        public static final String FILE_DOWNLOAD = "fileDownload";
        public static final String FILE_DELETE = "fileDelete";
    }

    public static class ActionLessonIntent extends IntentWrapper {

        /**
         * Used as the intent action when sending and, together with CATEGORY_LESSON, as the action
         * a receiver filters on.
         */
        public static final String UPDATE = "ActionLessonUpdate.UPDATE";

        public ActionLessonIntent(Intent i)
        {
            super(i);
        }

        public ActionLessonIntent(String mediaFileId) {
            super(CATEGORY_LESSON, UPDATE);

            setMediaFileId(mediaFileId);

        }

        public String getMediaFileId() {

            return _intent.getExtras().getString("mediaFileId");
        }

        public void setMediaFileId(String mediaFileId) {

            _intent.putExtra("mediaFileId", mediaFileId);
        }

        /**
         * Sends an update intent carrying the media file id; receivers registered for
         * CATEGORY_LESSON and UPDATE read it back with getMediaFileId.
         */
        public static void broadcastLessonUpdated(Context context, String mediaFileId) {
            ActionLessonIntent lessonIntent = new ActionLessonIntent(mediaFileId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(lessonIntent.toIntent());
        }
    }

    public static class ActionCourseSync {
        public static final String STARTED = "courseSyncStarted";
        public static final String COMPLETED = "courseSyncCompleted";

        /**
         * One filter covers both the start and the completion of a course sync.
         */
        public static IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(CATEGORY_COURSE_SYNC);
            filter.addAction(COMPLETED);
            filter.addAction(STARTED);

            return filter;
        }
    }

    public static final String CATEGORY_LESSON = "lessonUpdate";

    /**
     * Registers for exactly one category and action pair; the receiver stays registered until it
     * is unregistered with the same LocalBroadcastManager.
     */
    public static void registerForSingleBroadcast(Context context, BroadcastReceiver receiver, String category, String action) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        filter.addAction(action);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(receiver, filter);
    }

    public static void broadcastUserFeedbackMessage(Context context, String message) {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        UserFeedbackMessageIntentWrapper intentWrapper = new UserFeedbackMessageIntentWrapper(message);
        broadcastManager.sendBroadcast(intentWrapper.toIntent());

    }

    public static void broadcastUserFeedbackPrompt(Context context, String message) {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        UserFeedbackMessageIntentWrapper intentWrapper = new UserFeedbackMessageIntentWrapper(message, Definition.ACTION_USER_MESSAGE_PROMPT);
        broadcastManager.sendBroadcast(intentWrapper.toIntent());

    }

    /**
     * Only the exception's message text is sent; a null message gives an intent whose message
     * extra is null.
     */
    public static void broadcastException(Context context, Exception ex) {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        UserFeedbackMessageIntentWrapper intentWrapper = new UserFeedbackMessageIntentWrapper(ex.getMessage());
        broadcastManager.sendBroadcast(intentWrapper.toIntent());

    }

    /**
     * Sends a bare category and action with no extras, for notifications that need no payload.
     */
    public static void broadcast(Context context, String category, String action) {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        IntentWrapper i = new IntentWrapper(category, action);
        broadcastManager.sendBroadcast(i.toIntent());

    }
}
