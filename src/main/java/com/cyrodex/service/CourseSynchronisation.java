/*
 * Brings course, lesson and audio media records in a local database into line with a course list
 * fetched over HTTP, or with files already placed in a localsync subdirectory. downloadCourseFiles
 * writes courses.json, one lessons-<courseId>.json per course and a media file patch list into the
 * chosen directory. synchronise then reads those files, saves each course, lesson and audio item,
 * and marks previously active lessons and files that were not seen as no longer current.
 * removeOutOfDateFiles deletes local mp3 files for expired media. downloadCourseFiles must run
 * before synchronise, because only it sets _mediaFilePatches, which every processed lesson reads.
 */
package com.cyrodex.service;

import android.content.Context;

import com.cyrodex.SystemHelper;
import com.cyrodex.data.CrudOperations;
import com.cyrodex.model.SimpleDataLayer;
import com.cyrodex.web.ApiHacks;
import com.cyrodex.web.HttpClient;
import com.cyrodex.web.JsonCourseLessonList;
import com.cyrodex.web.JsonCourseList;
import com.cyrodex.web.JsonHelper;
import com.cyrodex.web.JsonMediaFilePatchList;
import com.cyrodex.web.Session;
import com.cyrodex.welsh.app1.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CourseSynchronisation
{
    private static final Logger _logger = LoggerFactory.getLogger(CourseSynchronisation.class);
    private Context _context = null;
    private Session _session = null;
    private File _workingDirectory = null;
    private File _downloadFileWorkingDirectory = null;
    /**
     * Set only by downloadCourseFiles, from the downloaded, local or bundled patch file;
     * processLessonsForCourse reads it for media titles and order.
     */
    private JsonMediaFilePatchList _mediaFilePatches;
    private String _coursesUrl = null;
    private static final String COURSES_FILE_NAME = "courses.json";
    /**
     * When true, synchronise deletes each lesson file and courses.json once they are processed; it
     * is false for localsync so those hand-placed files survive repeated runs.
     */
    private boolean _clearWorkingDirectoryOnComplete = true;
    private final static String MEDIA_FILE_TITLE_PATCH_NAME = "mediaFilePatch.json";

    private static final String LOCAL_FILE_COURSE_SYNC_DIRECTORY = "localsync";
    /**
     * Set to true by synchronise and never set back to false in this class, so it stays true for
     * the rest of this instance's life.
     */
    private boolean _isUserSessionInvalid = false;

    public boolean getIsUserSessionInvalid() {
        return _isUserSessionInvalid;
    }

    /**
     * Chooses the directory that all later reads and writes use, and whether synchronise cleans it
     * up afterwards.
     */
    public CourseSynchronisation(Context context, Session loginSession, File workingDirectory, String coursesUrl)
    {
        _context = context;
        _session = loginSession;
        _workingDirectory = workingDirectory;
        _coursesUrl = coursesUrl;

        // Check if the localsync directory has been set up; if so its files are used instead of downloading

        File localSyncDirectory = new File(_workingDirectory, LOCAL_FILE_COURSE_SYNC_DIRECTORY);

        // Both the directory and a courses.json inside it must exist; a localsync directory
        // without courses.json falls back to normal downloading into the working directory.
        if (localSyncDirectory.exists() && new File(localSyncDirectory, COURSES_FILE_NAME).exists())
        {
            _downloadFileWorkingDirectory = localSyncDirectory;
            _clearWorkingDirectoryOnComplete = false;
        }
        else
        {
            _downloadFileWorkingDirectory = _workingDirectory;
            // Boolean.valueOf is true only for "true" in any letter case, so any other value of
            // this setting keeps cleanup on.
            String deleteAfterUse = _context.getString(R.string.setting_courseSync_noCleanup);
            if (deleteAfterUse != null && Boolean.valueOf(deleteAfterUse))
            {
                _clearWorkingDirectoryOnComplete = false;
            }
            else
                _clearWorkingDirectoryOnComplete = true;
        }

        _logger.debug("Download file working directory: {} ", _downloadFileWorkingDirectory.getAbsolutePath());
        _logger.debug("Clear working directory: {}", _clearWorkingDirectoryOnComplete);
    }

    private File _coursesFile = null;

    private File getCoursesFile()
    {
        // The directory is fixed in the constructor, so the path built once here stays valid for
        // the object's lifetime.
        if (_coursesFile == null)
            _coursesFile = new File(_downloadFileWorkingDirectory, COURSES_FILE_NAME);
        _logger.debug("Courses file: {}", _coursesFile.getAbsolutePath());
        return _coursesFile;
    }

    private boolean isLocalCourseSync()
    {
        // Decided from the directory's last name component alone rather than by comparing it with
        // the localsync path built in the constructor.
        return _downloadFileWorkingDirectory.getName().equals(LOCAL_FILE_COURSE_SYNC_DIRECTORY);
    }

    public void downloadCourseFiles() throws Exception {

        // In local mode nothing is downloaded; the patch list comes from localsync if present,
        // otherwise from the bundled asset of the same name.
        if (isLocalCourseSync())
        {
            _logger.info("Skipping course details download because we are using the {} directory ", LOCAL_FILE_COURSE_SYNC_DIRECTORY);
            File localPatchFile = new File(_downloadFileWorkingDirectory, MEDIA_FILE_TITLE_PATCH_NAME);
            _mediaFilePatches = localPatchFile.exists() ? JsonHelper.loadPatches(localPatchFile)
                    : JsonHelper.loadPatches(_context.getAssets().open(MEDIA_FILE_TITLE_PATCH_NAME));
            return;
        }

        File coursesFile = getCoursesFile();
        // Only the courses download result decides the branch; results of the per-course lesson
        // downloads are ignored, and a missing lesson file is logged later by synchronise.
        if( HttpClient.downloadString(_session, _coursesUrl, coursesFile) )
        {
            JsonCourseList courseList = JsonHelper.loadCourseList(coursesFile);

            for( JsonCourseList.Course c : courseList.getCourses())
            {
                // For a course with identifier "daily" this writes lessons-daily.json; synchronise
                // rebuilds the same name, so both places must stay in step.
                HttpClient.downloadString(_session, c.getUrl(),
                        new File(_downloadFileWorkingDirectory, "lessons-"+c.getIdentifier()+".json"));
            }

            // Try and download the media file patch, and if that fails we will use the copy from the local assets
            File patchFile = new File(_downloadFileWorkingDirectory, MEDIA_FILE_TITLE_PATCH_NAME);
            // Removing the old copy first means the exists check below reflects only this run's
            // download.
            if (patchFile.exists())
            {
                patchFile.delete();
            }
            // Any failure here is swallowed on purpose; the exists check that follows then falls
            // back to the bundled asset.
            try
            {
                HttpClient.downloadString(_session, _context.getString(R.string.courses_url_mediaFilePatch), patchFile);
            }
            catch (Exception e) {}
            if (!patchFile.exists())
            {
                _mediaFilePatches = JsonHelper.loadPatches(_context.getAssets().open(MEDIA_FILE_TITLE_PATCH_NAME));
            }
            else
            {
                _mediaFilePatches = JsonHelper.loadPatches(patchFile);
            }
        }
        else
        {
            // synchronise may still read a course list left from an earlier run, so it gets the
            // bundled patch list.
            _mediaFilePatches = JsonHelper.loadPatches(_context.getAssets().open(MEDIA_FILE_TITLE_PATCH_NAME));
        }
    }

    /**
     * Does nothing if courses.json is absent, so a failed first download leaves the database
     * untouched.
     */
    public void synchronise(final Context context) throws IOException
    {
        if (getCoursesFile().exists())
        {
            CrudOperations dataLayer = new CrudOperations(context);
            SimpleDataLayer dataLister = new SimpleDataLayer(context);
            JsonCourseList community = JsonHelper.loadCourseList(getCoursesFile());
            List<JsonCourseList.Course> courseList = community.getCourses();


            // Stripped from every media URL below, so stored URLs are relative to this root.
            String rootUrl = context.getString(R.string.lesson_default_url);

            for( JsonCourseList.Course c : courseList)
            {
                _logger.debug("Course - {}:{}", c.getTitle(), c.getIdentifier());

                // Update the database first
                dataLayer.SaveCourse(c.getIdentifier(), c.getTitle(), c.getAccess_level());

                File fileLessonList = new File(_downloadFileWorkingDirectory, "lessons-"+c.getIdentifier()+".json");
                if (fileLessonList.exists())
                {
                    JsonCourseLessonList downloadedLessonList = JsonHelper.loadLessonList(fileLessonList);

                    // Runs before the emptiness check below, so whatever it changes in the list is
                    // counted there.
                    if (c.getIdentifier().equals("advanced"))
                    {
                        // Turn the course level audio into fake lessons
                        ApiHacks.ConvertCourseLevelAudioIntoFakeLessons(downloadedLessonList);
                    }

                    // An empty list skips processing entirely, so this course's existing lessons
                    // and files are not marked as expired.
                    if (downloadedLessonList.getLessons().size() > 0)
                    {
                        // First get a copy of the active lessons and media files for this course, these we will
                        // remove as we process them so that we know which lessons and media files have been removed

                        processLessonsForCourse(dataLayer, dataLister, rootUrl, c, downloadedLessonList);
                    }
                    else
                    {
                        // Only these two identifiers flag the session as invalid; an empty list
                        // for any other course is passed over without a flag.
                        if (c.getIdentifier().equals("course2") || c.getIdentifier().equals("level2"))
                        {
                            _logger.info("No lessons returned for course. User's session has expired or they are not a member");
                            _isUserSessionInvalid = true;
                        }
                    }

                    // We've processed this so it is not needed anymore
                    if (_clearWorkingDirectoryOnComplete)
                        fileLessonList.delete();
                }
                else
                {
                    // The course row is still saved above, but its lessons and media files keep
                    // their current state.
                    _logger.info("Lesson details for course {} not found at {}", c.getIdentifier(), fileLessonList.getAbsolutePath());
                }
            }

            // We've processed this so it is not needed anymore
            if (_clearWorkingDirectoryOnComplete)
                getCoursesFile().delete();
        }
    }

    /**
     * Mark and sweep: takes the ids currently active in the database, removes each one seen in the
     * download, and marks whatever is left as not current.
     */
    private void processLessonsForCourse(CrudOperations dataLayer, SimpleDataLayer dataLister, String rootUrl, JsonCourseList.Course c, JsonCourseLessonList downloadedLessonList)
    {
        List<String> currentActiveLessons = dataLister.listActiveLessonIdsForCourse(c.getIdentifier());

        // Incremented before use, so the first lesson is saved with order 1.
        int lessonOrder = 0;
        for (JsonCourseLessonList.Lesson lesson : downloadedLessonList.getLessons())
        {
            lessonOrder++;
            _logger.debug("Lesson - {}:{}", lesson.getIdentifier(), lesson.getTitle());
            // Lesson ids are stored as course id, underscore, lesson id; course "daily" with
            // lesson "7" gives "daily_7".
            List<String> currentActiveFiles = dataLister.listActiveFileIdsForLesson(c.getIdentifier()+"_"+lesson.getIdentifier());

            // Save the lesson info to the database
            dataLayer.saveLesson(c.getIdentifier(), c.getIdentifier() + "_" + lesson.getIdentifier(), lesson.getTitle(), lessonOrder, true);

            int mediaFileOrder = 0;
            for (JsonCourseLessonList.Media_item mediaFile : lesson.getMedia_items())
            {
                // Items of other media types are not saved and do not advance mediaFileOrder; they
                // are not removed from currentActiveFiles either, so an active id matching one is
                // marked not current below.
                if (mediaFile.getMedia_type().equals("audio"))
                {
                    mediaFileOrder++;

                    // Check if this is in the directory
                    String fileName = null;
                    // findFile returns its fallback path even when that file is missing, so
                    // fileName stays null unless a local copy is found.
                    File localMediaFile = findFile(mediaFile);
                    if (localMediaFile.exists())
                    {
                        fileName = localMediaFile.getName();
                    }

                    // String.replace removes every occurrence of rootUrl, not only a leading one.
                    String url = mediaFile.getUrl().replace(rootUrl, "");

                    String mediaFileTitle;

                    // These two courses keep the title from the lesson file; all others take the
                    // patch title, falling back to the lesson title when the patch has none.
                    if (c.getIdentifier().equals("daily") || c.getIdentifier().equals("growth"))
                    {
                        mediaFileTitle = mediaFile.getTitle();
                    }
                    else
                    {
                        mediaFileTitle = _mediaFilePatches.getMediaFileTitle(mediaFile.getIdentifier());
                        if (mediaFileTitle == null)
                        {
                            mediaFileTitle = lesson.getTitle();
                        }
                    }

                    if (c.getIdentifier().equals("growth"))
                    {
                        // Region is stored as an empty string for this course, whatever the lesson
                        // file gave.
                        mediaFile.setRegion("");
                    }

                    mediaFile.setTitle(mediaFileTitle);

                    _logger.debug("url:{}", url);
                    _logger.debug("Filename:{}", fileName);

                    // The patch list may override the order of the media file
                    int mediaFileOrderToUse = _mediaFilePatches.getMediaFileOrder(mediaFile.getIdentifier(), mediaFileOrder);

                    dataLayer.saveMediaFile(c.getIdentifier() + "_" + lesson.getIdentifier(), mediaFile.getIdentifier(),
                            mediaFile.getTitle(), mediaFile.getNotes(), mediaFile.getRegion(),
                            mediaFile.getFile_name(), url,
                            Integer.parseInt(mediaFile.getFile_size()), mediaFileOrderToUse, fileName, true);

                    // Removes one matching media file id, so it is not swept as expired below.
                    currentActiveFiles.remove(mediaFile.getIdentifier());
                }
            }

            // Mark the media files that are no longer current
            for (String s : currentActiveFiles)
            {
                _logger.debug("File has expired:{}", s);
                dataLayer.saveMediaFileSetIsCurrentFalse(s);
            }

            // Uses the same composite id that saveLesson was given, so it matches the entries
            // returned by listActiveLessonIdsForCourse.
            currentActiveLessons.remove(c.getIdentifier()+"_"+lesson.getIdentifier());
        }

        // We have a list of lessons that have now expired
        // We need to mark them as not current
        for (String s : currentActiveLessons)
        {
            _logger.debug("Lesson has expired:{}", s);
            dataLayer.saveLessonSetIsCurrentToFalse(s);
        }

    }


    /**
     * For each expired media file, deletes its mp3 if present and resets its local file status
     * whether or not the file existed.
     */
    public void removeOutOfDateFiles(Context context)
    {
        SimpleDataLayer dataLister = new SimpleDataLayer(context);

        // Step(1) find the mediafiles that we need to remove from the file system
        List<SimpleDataLayer.MediaFileDelete> filesToDelete = dataLister.listExpiredMediaFiles();
        for (SimpleDataLayer.MediaFileDelete mediaFile : filesToDelete)
        {
            _logger.debug("File to delete {}:{}", mediaFile.MediaFileId, mediaFile.FilePathLocal);
            // Resolved with the context from the constructor, while the database helpers use the
            // context passed in.
            File file = new File(SystemHelper.getMp3FileDirectory(_context), mediaFile.FilePathLocal);
            if (file.exists())
            {
                _logger.debug("Removing {}", mediaFile.FilePathLocal);
                file.delete();
            }
            else
            {
                _logger.debug("Skipping {} because it does not exist", mediaFile.FilePathLocal);
            }
            // A new CrudOperations is created for each expired file.
            CrudOperations dataLayer = new CrudOperations(context);
            dataLayer.saveMediaFileResetLocalFileStatus(mediaFile.MediaFileId);
        }
    }

    /**
     * Looks first for <mediaId>.mp3 in the mp3 directory, then for the item's own file name; an
     * item with id "m12" and file name "intro.mp3" tries m12.mp3, then intro.mp3.
     */
    private File findFile(JsonCourseLessonList.Media_item mediaFile)
    {
        File mp3File = new File(SystemHelper.getMp3FileDirectory(_context), mediaFile.getIdentifier()+".mp3");
        _logger.trace("Looking for file: {}", mp3File.getAbsolutePath());
        if (!mp3File.exists())
        {
            mp3File = new File(SystemHelper.getMp3FileDirectory(_context), mediaFile.getFile_name());
            _logger.trace("Failed to find file based on mediaFileId. Looking for file: {}", mp3File.getAbsolutePath());
        }
        return mp3File;
    }
}
