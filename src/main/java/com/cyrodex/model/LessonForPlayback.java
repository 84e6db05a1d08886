/*
 * Carries what the player needs for one media file: the local file name, the resume position and
 * titles for display. getFile resolves the name into a File on first use and caches it.
 * setFileName clears that cache, so the next getFile call resolves the new name.
 */
package com.cyrodex.model;

import android.content.Context;

import com.cyrodex.SystemHelper;

import java.io.File;

public class LessonForPlayback {
    private String _fileName = null;
    /**
     * Cache filled by getFile; it is null until the first call and again after each setFileName.
     */
    private File _file = null;
    public String MediaFileId = null;
    public int CurrentPosition = 0;
    public String LessonTitle = null;
    public String CourseTitle = null;
    public String RegionTitle = null;

    public String getFileName() {
        return _fileName;
    }

    /**
     * Returns null while no file name is set, because nothing is resolved or cached in that case.
     */
    public File getFile(Context context) {
        // use File in case it is a relative or absolute path; a relative path
        // is resolved against the mp3 file directory.
        if (_file == null && _fileName != null) {
            _file = new File(_fileName);
            if (!_file.isAbsolute())
                _file = new File(SystemHelper.getMp3FileDirectory(context), _fileName);
        }
        return _file;
    }

    public void setFileName(String fileName) {
        _file = null;
        _fileName = fileName;
    }

    /**
     * Built by string concatenation, so any title that is null appears as the text "null".
     */
    public String getLessonDisplayDetails() {
        return LessonTitle + " - " + CourseTitle + " (" + RegionTitle + ")";
    }

    /**
     * True whenever a name is set. It does not check whether the file exists.
     */
    public boolean getIsValidForPlayback() {
        return _fileName != null;
    }
}
