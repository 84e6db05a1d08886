/*
 * Subclasses describe a table by supplying its name and key and timestamp column names.
 */
package com.cyrodex.data;

public abstract class BaseTable {

    public abstract String getName();
    public abstract String getPrimaryKeyColumn();
    public abstract String getDateCreatedColumn();
    public abstract String getDateUpdatedColumn();

}
