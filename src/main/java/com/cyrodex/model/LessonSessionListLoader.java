/*
 * Loads the session history. createList returns SimpleDataLayer's session details, ordered with
 * the newest start date first.
 */
package com.cyrodex.model;

import android.content.Context;

import java.util.List;

public class LessonSessionListLoader extends ListLoader<LessonSessionListItem> {
    public LessonSessionListLoader(Context ctx) {
        super(ctx);
    }

    @Override
    protected List<LessonSessionListItem> createList() {
        SimpleDataLayer dl = new SimpleDataLayer(getContext());
        return dl.listLessonSessionDetails();
    }
}
