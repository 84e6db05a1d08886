/*
 * Loads the lessons for one course and one region. Both are fixed when the loader is constructed.
 * Each createList call opens a fresh SimpleDataLayer and queries the current lessons.
 */
package com.cyrodex.model;

import android.content.Context;

import java.util.List;

public class LessonListLoader extends ListLoader<Lesson> {
    private String _course = null;
    private String _region = null;

    public String getCourse() {
        return _course;
    }

    public String getRegion() {
        return _region;
    }

    public LessonListLoader(Context ctx, String course, String region) {
        super(ctx);
        // Both values become bind arguments of the lesson query, so a null value is rejected here
        // with a NullPointerException.
        if (course == null)
            throw new NullPointerException("course is null");
        if (region == null)
            throw new NullPointerException("region is null");

        _course = course;
        _region = region;
    }

    @Override
    protected List<Lesson> createList() {
        SimpleDataLayer dl = new SimpleDataLayer(getContext());
        return dl.listActiveLessonsForCourse(_course, _region);
    }
}
