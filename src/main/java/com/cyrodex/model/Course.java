/*
 * Holds one course row with its id, title and access level. toString returns the title, so list
 * widgets show course titles.
 */
package com.cyrodex.model;

public class Course {
    public String id = null;
    public String title = null;
    public String accessLevel = null;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return title;
    }
}
