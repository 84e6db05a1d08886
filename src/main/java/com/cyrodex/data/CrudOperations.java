/*
 * Writes courses, lessons, lesson sessions and media file records to the app's SQLite database.
 * Each method packs column values into a ContentValues and hands them to the shared
 * SqlDatabaseHelper instance, together with a table description and the row id. The media file
 * methods move a record through download states. A download gets a DownloadManager token and the
 * in-progress status, then ends as complete with a local path or as failed with an error code. It
 * can also be cancelled or reset back to no status.
 */
package com.cyrodex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyrodex.data.tables.CourseTable;
import com.cyrodex.data.tables.LessonSessionTable;
import com.cyrodex.data.tables.LessonTable;
import com.cyrodex.data.tables.MediaFileTable;

import java.util.Date;

public class CrudOperations {

    /**
     * Only used to obtain the SqlDatabaseHelper instance on each call.
     */
    private Context _context;

    public CrudOperations (Context c) {

        _context = c;
    }

    public void DeleteAllCourses()
    {
        SQLiteDatabase database = SqlDatabaseHelper.getInstance(_context).getWritableDatabase();

        // Removes every row from the course table in a single statement.
        database.execSQL("delete from course;");
    }

    /**
     * The course id is written as the cId column and also given to saveRow as the row id.
     */
    public void SaveCourse(String id, String title, String accessLevel) {
        ContentValues cv = new ContentValues();
        cv.put("cId", id);
        cv.put("cTitle", title);
        cv.put("cAccessLevel", accessLevel);

        SqlDatabaseHelper.getInstance(_context).saveRow(new CourseTable(), cv, id);
    }

    public void saveLesson(String courseId, String lessonId, String title, int order, boolean isCurrent) {

        ContentValues cv = new ContentValues();
        cv.put("lId", lessonId);
        cv.put("lCourseId", courseId);
        cv.put("lTitle", title);
        cv.put("lOrder", order);
        cv.put("lIsCurrent", isCurrent);

        SqlDatabaseHelper.getInstance(_context).saveRow(new LessonTable(), cv, lessonId);
    }

    /**
     * Passes only the id and the flag, so saveRow receives no title, course or order values.
     */
    public void saveLessonSetIsCurrentToFalse(String lessonId)
    {
        ContentValues cv = new ContentValues();
        cv.put("lId", lessonId);
        cv.put("lIsCurrent", false);

        SqlDatabaseHelper.getInstance(_context).saveRow(new LessonTable(), cv, lessonId);
    }

    /**
     * Uses insertRow rather than saveRow with an id, so each call adds a new session row.
     */
    public void saveLessonSession(String mediaFileId, Date sessionStartDate, int totalDurationMS, int pauseCount, int lessonPositionStartMS, int lessonPositionEndMS)
    {
        ContentValues cv = new ContentValues();
        cv.put("sMediaFileId", mediaFileId);
        // Stored as milliseconds since the epoch from Date.getTime, so sessionStartDate must not
        // be null.
        cv.put("sDateStart", sessionStartDate.getTime());
        cv.put("sDuration", totalDurationMS);
        cv.put("sPauseCount", pauseCount);
        cv.put("sPositionStart", lessonPositionStartMS);
        cv.put("sPositionEnd", lessonPositionEndMS);

        SqlDatabaseHelper.getInstance(_context).insertRow(new LessonSessionTable(), cv);
    }

    public void saveMediaFile(String lessonId,
                              String mediaFileId,
                              String title,
                              String notes,
                              String region,
                              String fileName,
                              String url,
                              int fileSize,
                              int order,
                              String sourceFile,
                              boolean isCurrent) {

        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfLessonId", lessonId);
        cv.put("mfTitle", title);
        cv.put("mfNotes", notes);
        cv.put("mfRegion", region);
        cv.put("mfFileName", fileName);
        cv.put("mfUrl", url);
        cv.put("mfFileSize", fileSize);
        cv.put("mfOrder", order);
        cv.put("mfIsCurrent", isCurrent);
        cv.put("mfFilePathLocal", sourceFile);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    /**
     * This overload and the next one send only the id plus one column: the current flag here, the
     * playback position in the next.
     */
    public void saveMediaFile(String mediaFileId, boolean isCurrent) {

        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfIsCurrent", isCurrent);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    public void saveMediaFile(String mediaFileId, int currentPosition) {
        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfCurrentPosition", currentPosition);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    public void saveMediaFileDownloadStatus(String mediaFileId, int downloadStatus) {

        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfStatus", downloadStatus);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    public void saveMediaFileCancelDownload(String mediaFileId) {

        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfStatus", MediaFileTable.File_Download_Status_None);
        // The cast picks the String overload of ContentValues.put, because a bare null would be
        // ambiguous between the overloads; the column gets SQL NULL.
        cv.put("mfDownloadManagerToken", (String) null);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    /**
     * Storing a token also marks the file as in progress, so both values go in the same write.
     */
    public void saveMediaFileDownloadManagerToken(String mediaFileId, long token) {
        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfDownloadManagerToken", token);
        cv.put("mfStatus", MediaFileTable.File_Download_Status_Download_In_Progress);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    /**
     * Clears the token but sets the status back to requested, whereas saveMediaFileCancelDownload
     * sets it to none.
     */
    public void saveMediaFileResetDownloadManagerToken(String mediaFileId) {
        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfDownloadManagerToken", (String) null);
        cv.put("mfStatus", MediaFileTable.File_Download_Status_Download_Requested);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    /**
     * Clears the token, records where the file landed, and marks its source as a download and its
     * status as complete in one write.
     */
    public void saveMediaFileDownloadSuccess(String mediaFileId, String localFilePath) {
        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfDownloadManagerToken", (String) null);
        cv.put("mfFilePathLocal", localFilePath);
        cv.put("mfSource", MediaFileTable.File_Source_Download);
        cv.put("mfStatus", MediaFileTable.File_Download_Status_Complete);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    /**
     * The token is cleared in the same write that sets the failed status and stores the error
     * code.
     */
    public void saveMediaFileFailure(String mediaFileId, long errorCode) {
        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfDownloadManagerToken", (String) null);
        cv.put("mfStatus", MediaFileTable.File_Download_Status_Download_Failed);
        // Keeps the failure reason from DownloadManager next to the failed status.
        cv.put("mfDownloadManagerError", errorCode);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    /**
     * Clears the token, error and local path and sets the status to none; mfSource is left as it
     * was.
     */
    public void saveMediaFileResetLocalFileStatus(String mediaFileId) {
        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfDownloadManagerToken", (String) null);
        cv.put("mfStatus", MediaFileTable.File_Download_Status_None);
        cv.put("mfDownloadManagerError", (String) null);
        cv.put("mfFilePathLocal", (String) null);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }

    public void saveMediaFileSetIsCurrentFalse(String mediaFileId)
    {
        ContentValues cv = new ContentValues();
        cv.put("mfId", mediaFileId);
        cv.put("mfIsCurrent", false);

        SqlDatabaseHelper.getInstance(_context).saveRow(new MediaFileTable(), cv, mediaFileId);
    }
}
