/*
 * Describes one media file that is queued for download or being downloaded: its id, target file
 * name, source URL, download manager token and titles for display.
 */
package com.cyrodex.model;

public class MediaFileDownload{
    public String MediaFileId=null;
    private String _url=null;
    public String FileName=null;
    public long DownloadManagerToken=0;
    public String RegionId = null;
    public String LessonTitle = null;
    public String CourseTitle = null;
    public String RegionTitle = null;

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public boolean getIsUrlRooted(){
        // Throws a NullPointerException when no URL has been set. A relative URL such as "/a.mp3"
        // returns false.
        return _url.startsWith("http");
    }
    public String getLessonDisplayDetails() {
        return LessonTitle + " - " + CourseTitle + " (" + RegionTitle + ")";
    }


}
