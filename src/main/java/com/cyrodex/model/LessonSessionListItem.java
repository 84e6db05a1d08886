/*
 * Display row for one past listening session, filled by SimpleDataLayer from a join of session,
 * media file, lesson and course.
 */
package com.cyrodex.model;

import java.util.Date;

public class LessonSessionListItem {
    public String CourseTitle;
    public String LessonTitle;
    public String RegionName;
    public Date DateStarted;
    public int Duration;
}
