/*
 * Loads the list of courses. createList opens a new SimpleDataLayer on the loader's context and
 * returns every row of the course table, mapped to Course objects.
 */
package com.cyrodex.model;

import android.content.Context;

import java.util.List;

public class CourseListLoader extends ListLoader<Course> {


    public CourseListLoader(Context ctx) {
        super(ctx);
    }

    @Override
    protected List<Course> createList() {
        SimpleDataLayer dl = new SimpleDataLayer(getContext());
        return dl.listActiveCourses();
    }
}
