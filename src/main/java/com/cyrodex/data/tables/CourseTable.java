/*
 * Defines the course table's name, columns and create statement, and tells the shared save helpers
 * which key and date columns it has. It also turns cursor rows into Course objects.
 */
package com.cyrodex.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrodex.data.BaseTable;
import com.cyrodex.data.IRowHelper;
import com.cyrodex.model.Course;

public class CourseTable extends BaseTable {

	public static final String Name = "course";

	public class Columns {
		public static final String ID = "cId";

		public static final String Title = "cTitle";

		public static final String AccessLevel = "cAccessLevel";

		public static final String DateCreated = "cDateCreated";
	}

	private static final String TableSchema = "create table " + Name
			+ "(" + Columns.ID + " text primary key not null, "
			+ Columns.Title + " text not null," + Columns.AccessLevel
			+ " text not null," + Columns.DateCreated + " int null);";

	/**
	 * Returns a new array on each call, holding id, title and access level but not the creation
	 * date.
	 */
	public static String[] AllColumns() {
		String[] columns = new String[] { Columns.ID, Columns.Title,
				Columns.AccessLevel };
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

	@Override
	public String getDateCreatedColumn() {
		return Columns.DateCreated;
	}

	@Override
	public String getDateUpdatedColumn() {
		// Courses record only a creation time, so saveRow stamps no time when it updates a course.
		return null;
	}

	/**
	 * Caches column indexes from the first cursor it sees, so one instance should be reused only
	 * with cursors that have the same column layout. Only id and title are copied into the Course.
	 */
	public static class CourseModelFromCourseTableRow implements
			IRowHelper<Course> {
		private int _idColumnIndex = -1;
		private int _titleColumnIndex = -1;

		@Override
		public Course CreateFromCursor(Cursor cursor) {
			if (_idColumnIndex == -1) {
				_idColumnIndex = cursor.getColumnIndex(Columns.ID);
				_titleColumnIndex = cursor.getColumnIndex(Columns.Title);
			}

			Course c = new Course();
			c.id = cursor.getString(_idColumnIndex);
			c.title = cursor.getString(_titleColumnIndex);

			return c;
		}
	}
}
