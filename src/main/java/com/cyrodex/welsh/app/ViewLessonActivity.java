package com.cyrodex.welsh.app;

import android.content.Context;
import android.content.Intent;

/**
 * The player screen for one lesson file; with no file id it shows the current lesson.
 */
public class ViewLessonActivity extends BaseActionBarActivity {

    private static final String EXTRA_MEDIA_FILE_ID = "mediaFileId";

    public static Intent getLaunchIntent(Context context, String mediaFileId) {
        Intent intent = new Intent(context, ViewLessonActivity.class);
        intent.putExtra(EXTRA_MEDIA_FILE_ID, mediaFileId);
        return intent;
    }

    /**
     * Started from the playing notification, outside any activity, so it needs a task of its own.
     */
    public static Intent getLaunchIntentForNotification(Context context, String mediaFileId) {
        Intent intent = getLaunchIntent(context, mediaFileId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
