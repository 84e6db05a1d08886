/*
 * Declares the lesson table, which is keyed by a text id and linked to a course by its course id
 * column. It reports its key and date columns to the shared save helpers.
 */
package com.cyrodex.data.tables;

import android.database.sqlite.SQLiteDatabase;

import com.cyrodex.data.BaseTable;

public class LessonTable extends BaseTable {

	public static final String Name = "lesson";

	public class Columns {
		public static final String ID = "lId";

		public static final String Title = "lTitle";

		public static final String CourseID = "lCourseId";

		public static final String Order = "lOrder";

		public static final String IsCurrent = "lIsCurrent";
	}

	private static final String TableSchema = "create table " + Name
			+ "(" + Columns.ID + " text primary key not null, "
			+ Columns.Title + " text not null," + Columns.CourseID
			+ " text not null," + Columns.Order + " int not null,"
			+ Columns.IsCurrent + " int not null" + ");";

	/**
	 * Returns id, title and course id only; the order and current-lesson columns are not included.
	 */
	public static String[] AllColumns() {
		String[] columns = new String[] { Columns.ID, Columns.Title,
				Columns.CourseID };
		return columns;
	}

	public static void Create(SQLiteDatabase database) {
		database.execSQL(TableSchema);
	}

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public String getPrimaryKeyColumn() {
		return Columns.ID;
	}

	/**
	 * Lessons have no date columns, so saveRow and insertRow stamp no time on them.
	 */
	@Override
	public String getDateCreatedColumn() {
		return null;
	}

	@Override
	public String getDateUpdatedColumn() {
		return null;
	}
}
