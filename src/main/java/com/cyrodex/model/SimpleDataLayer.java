/*
 * Reads the app's SQLite tables and turns their rows into model objects. Each public query builds
 * SQL text and gets the shared SqlDatabaseHelper for the stored context. It passes in an
 * IRowHelper whose CreateFromCursor maps one cursor row by column name; rawQueryToList collects
 * all rows, and rawQueryToObject yields a single object. The lesson display queries share a column
 * prefix and a row builder, and the download queries share a select that takes a caller-supplied
 * where fragment. Region ids and titles come from a fixed two-entry mapping in code, not from the
 * database.
 */
package com.cyrodex.model;

import android.content.Context;
import android.database.Cursor;

import com.cyrodex.data.IRowHelper;
import com.cyrodex.data.SqlDatabaseHelper;
import com.cyrodex.data.tables.CourseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SimpleDataLayer {
    private Context _context;

    public SimpleDataLayer(Context context) {
        _context = context;
    }

    public List<Course> listActiveCourses() {
        // Returns every course row; no current-flag filter is applied.
        String sql = "select * from course";
        return SqlDatabaseHelper.getInstance(_context).rawQueryToList(sql, new CourseTable.CourseModelFromCourseTableRow());
    }

    public List<Lesson> listActiveLessonsForCourse(String course, String region) {
        // Keeps current lessons and current files of the given course, for files in the given
        // region or with an empty region. Rows are ordered by lesson order, then by file order. A
        // lesson with several matching files yields one Lesson per file.
        String sql = SQL_COLUMNS_LESSON_DISPLAY + " where lIsCurrent = 1 and mfIsCurrent = 1 and lCourseId=? and (mfRegion=? or mfRegion='') order by lOrder, mfOrder";
        return SqlDatabaseHelper.getInstance(_context).rawQueryToList(sql, new String[]{course, region}, getBuilderForLessonDisplay());
    }

    /**
     * Ids of the current lessons in a course, with no region filter and no ordering.
     */
    public List<String> listActiveLessonIdsForCourse(String course) {
        String sql = "select lId from lesson where lIsCurrent = 1 and lCourseId=?";
        return SqlDatabaseHelper.getInstance(_context).rawQueryToList(sql, new String[]{course}, new IRowHelper<String>() {
            @Override
            public String CreateFromCursor(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("lId"));
            }
        });
    }

    /**
     * Ids of the current media files of one lesson, in no particular order.
     */
    public List<String> listActiveFileIdsForLesson(String lesson) {
        String sql = "select mfId from mediaFile where mfIsCurrent = 1 and mfLessonId=?";
        return SqlDatabaseHelper.getInstance(_context).rawQueryToList(sql, new String[]{lesson}, new IRowHelper<String>() {
            @Override
            public String CreateFromCursor(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("mfId"));
            }
        });
    }

    /**
     * Shared select for lesson display, to which callers append a where clause. mfTitle is aliased
     * to lTitle, so each Lesson's Title is the media file's title. PlayCount counts the sessions
     * for that file whose end position minus start position exceeds 100. LastPlayed is the largest
     * session start value for the file, or null when the file has no session.
     */
    private static final String SQL_COLUMNS_LESSON_DISPLAY = "select mfTitle as lTitle, lId, mfNotes, mfId,mfFilePathLocal, mfCurrentPosition,mfStatus,mfDownloadManagerError, " +
            "(select count(*) from session where sMediaFileId = mfId and (sPositionEnd-sPositionStart)>100) as PlayCount," +
            "(select max(sDateStart) from session where sMediaFileId = mfId) as LastPlayed " +
            "from lesson inner join mediaFile on mfLessonId = lId";


    /**
     * Maps one row produced from SQL_COLUMNS_LESSON_DISPLAY into a Lesson.
     */
    private IRowHelper<Lesson> getBuilderForLessonDisplay() {
        return new IRowHelper<Lesson>() {
            @Override
            public Lesson CreateFromCursor(Cursor cursor) {
                Lesson lesson = new Lesson();
                lesson.Identifier = cursor.getString(cursor.getColumnIndex("lId"));
                lesson.Title = cursor.getString(cursor.getColumnIndex("lTitle"));
                lesson.Notes = cursor.getString(cursor.getColumnIndex("mfNotes"));
                lesson.FileIdentifier = cursor.getString(cursor.getColumnIndex("mfId"));
                lesson.FileNameLocal = cursor.getString(cursor.getColumnIndex("mfFilePathLocal"));
                // When the stored position is null, CurrentPosition keeps its default of 0.
                int position = cursor.getColumnIndex("mfCurrentPosition");
                if (!cursor.isNull(position))
                    lesson.CurrentPosition = cursor.getInt(position);

                // The status is read before the error column so that getIsDownloadFailed can
                // decide whether the error applies. For any other status, the stored error is
                // ignored.
                lesson.DownloadStatus = cursor.getInt(cursor.getColumnIndex("mfStatus"));

                if (lesson.getIsDownloadFailed()) {
                    int errorPosition = cursor.getColumnIndex("mfDownloadManagerError");
                    if (!cursor.isNull(errorPosition))
                        lesson.setDownloadError(cursor.getLong(errorPosition));
                }

                // getColumnIndex returns -1 for an absent column, so these checks let the builder
                // handle a query that lacks the computed columns.
                int p = cursor.getColumnIndex("PlayCount");
                if (p > -1)
                    lesson.PlayCount = cursor.getInt(p);

                p = cursor.getColumnIndex("LastPlayed");
                // The column value is passed to Date, which treats it as milliseconds since the
                // epoch.
                if (p > -1 && !cursor.isNull(p))
                    lesson.LastPlayed = new Date(cursor.getLong(p));

                return lesson;
            }
        };
    }

    public Lesson getLessonForDisplayByFileId(String fileId) {
        // Reuses the display prefix with a file id filter, so the same builder maps the single
        // row.
        String sql = SQL_COLUMNS_LESSON_DISPLAY + " where mfId=?";
        return SqlDatabaseHelper.getInstance(_context).rawQueryToObject(sql, new String[]{fileId}, getBuilderForLessonDisplay());
    }

    public List<Region> listRegions() {
        // Fixed list of the two regions; their ids are the ones getRegionTitle recognises.
        ArrayList<Region> list = new ArrayList<>(2);
        list.add(new Region("north-cyen", "North"));
        list.add(new Region("south-cyen", "South"));
        return list;
    }

    public String getRegionTitle(String id) {
        // Any id other than "north-cyen" maps to "South", including the empty region allowed by
        // the lesson query. A null id throws a NullPointerException.
        return id.equals("north-cyen") ? "North" : "South";
    }

    public LessonForPlayback getLessonForPlaybackByFileId(String fileId) {
        // Joins the media file, its lesson and its course. LessonTitle is filled from the file
        // title mfTitle, not from lTitle.
        String sql = "select " + columnsToSelectList("mfId", "mfTitle", "mfFilePathLocal", "mfCurrentPosition", "mfStatus", "lTitle", "cTitle", "mfRegion") + " from mediaFile inner join lesson on lId=mfLessonId " +
                " inner join course on cId = lCourseId " +
                " where mfId=?";
        return SqlDatabaseHelper.getInstance(_context).rawQueryToObject(sql, new String[]{fileId}, new IRowHelper<LessonForPlayback>() {
            @Override
            public LessonForPlayback CreateFromCursor(Cursor cursor) {
                LessonForPlayback lesson = new LessonForPlayback();
                lesson.setFileName(cursor.getString(cursor.getColumnIndex("mfFilePathLocal")));
                lesson.MediaFileId = cursor.getString(cursor.getColumnIndex("mfId"));
                lesson.CurrentPosition = cursor.getInt(cursor.getColumnIndex("mfCurrentPosition"));
                lesson.LessonTitle = cursor.getString(cursor.getColumnIndex("mfTitle"));
                lesson.CourseTitle = cursor.getString(cursor.getColumnIndex("cTitle"));
                // Region id turned into a title through the fixed mapping in getRegionTitle.
                lesson.RegionTitle = getRegionTitle(cursor.getString(cursor.getColumnIndex("mfRegion")));

                return lesson;
            }
        });
    }

    /**
     * Joins names with commas and no spaces, and returns "*" when no names are given. For example,
     * ("a", "b", "c") gives "a,b,c".
     */
    private String columnsToSelectList(String... columnNames) {
        String columns;
        int length = columnNames.length;
        if (length == 0) {
            columns = "*";
        } else {
            StringBuilder b = new StringBuilder();
            b.append(columnNames[0]);
            for (int x = 1; x < length; x++) {
                b.append(",").append(columnNames[x]);
            }
            columns = b.toString();
        }
        return columns;
    }

    public MediaFileDownload getNextLessonDownload() {
        // Selects one file whose mfStatus is 1. With no order clause, which matching row is
        // returned is up to the database.
        String sql = "mfStatus=1 limit 1";
        return getMediaFileDownload(sql);

    }

    public MediaFileDownload getCurrentDownload() {
        // Selects one file that has a download manager token stored.
        String sql = "mfDownloadManagerToken is not null limit 1";
        return getMediaFileDownload(sql);

    }

    /**
     * Appends the fragment directly after "where", so the fragment must be a valid condition and
     * may carry a trailing limit. The query uses no bind arguments.
     */
    private MediaFileDownload getMediaFileDownload(String whereClause) {
        String sql = "select " + columnsToSelectList("mfFileName", "mfId", "mfUrl", "mfTitle", "mfRegion", "cTitle", "mfDownloadManagerToken") +
                " from mediaFile inner join lesson on mfLessonId=lId " +
                "inner join course on cId = lCourseId where " + whereClause;
        return SqlDatabaseHelper.getInstance(_context).rawQueryToObject(sql, new IRowHelper<MediaFileDownload>() {
            @Override
            public MediaFileDownload CreateFromCursor(Cursor cursor) {
                MediaFileDownload file = new MediaFileDownload();
                file.FileName = cursor.getString(cursor.getColumnIndex("mfFileName"));
                file.MediaFileId = cursor.getString(cursor.getColumnIndex("mfId"));
                file.setUrl(cursor.getString(cursor.getColumnIndex("mfUrl")));
                file.RegionId = cursor.getString(cursor.getColumnIndex("mfRegion"));
                file.RegionTitle = getRegionTitle(file.RegionId);
                file.LessonTitle = cursor.getString(cursor.getColumnIndex("mfTitle"));
                file.CourseTitle = cursor.getString(cursor.getColumnIndex("cTitle"));
                // When the token is null, DownloadManagerToken stays at 0.
                if (!cursor.isNull(cursor.getColumnIndex("mfDownloadManagerToken")))
                    file.DownloadManagerToken = cursor.getLong(cursor.getColumnIndex("mfDownloadManagerToken"));

                return file;
            }
        });

    }

    public List<MediaFileDelete> listExpiredMediaFiles() {
        // Finds files that have a local path but whose lesson or file is no longer current.
        String sql = "select mfId, mfFilePathLocal from mediaFile inner join lesson on mfLessonId = lId where (lIsCurrent = 0 or mfIsCurrent = 0) and not mfFilePathLocal is null";
        return SqlDatabaseHelper.getInstance(_context).rawQueryToList(sql, new IRowHelper<MediaFileDelete>() {
            @Override
            public MediaFileDelete CreateFromCursor(Cursor cursor) {
                MediaFileDelete file = new MediaFileDelete();
                file.MediaFileId = cursor.getString(cursor.getColumnIndex("mfId"));
                file.FilePathLocal = cursor.getString(cursor.getColumnIndex("mfFilePathLocal"));
                return file;
            }
        });

    }


    public List<LessonSessionListItem> listLessonSessionDetails() {

        // Returns one row per session, joined up to its course, ordered with the newest sDateStart
        // first.
        String sql = "select " + columnsToSelectList("cTitle", "sDateStart", "sDuration", "lTitle", "mfRegion") + " from session " +
                "inner join mediaFile on mfId = sMediaFileId " +
                "inner join lesson on lId = mfLessonId " +
                "inner join course on cId = lCourseId " +
                "order by sDateStart desc ";

        return SqlDatabaseHelper.getInstance(_context).rawQueryToList(sql, new IRowHelper<LessonSessionListItem>() {
            @Override
            public LessonSessionListItem CreateFromCursor(Cursor cursor) {
                LessonSessionListItem session = new LessonSessionListItem();
                session.CourseTitle = cursor.getString(cursor.getColumnIndex("cTitle"));
                // sDateStart is passed to Date as milliseconds since the epoch.
                session.DateStarted = new Date(cursor.getLong(cursor.getColumnIndex("sDateStart")));
                session.Duration = cursor.getInt(cursor.getColumnIndex("sDuration"));
                session.LessonTitle = cursor.getString(cursor.getColumnIndex("lTitle"));
                session.RegionName = getRegionTitle(cursor.getString(cursor.getColumnIndex("mfRegion")));
                return session;
            }
        });
    }

    /**
     * A non-static inner class, so each instance holds a reference to the SimpleDataLayer that
     * created it. listExpiredMediaFiles creates one per row.
     */
    public class MediaFileDelete {
        public String MediaFileId;
        public String FilePathLocal;
    }
}
