/*
 * Declares the lesson session table, whose rows hold a start time, duration, media file id, start
 * and end playback positions and a pause count. It reports its key, and its lack of date columns,
 * to the shared save helpers.
 */
package com.cyrodex.data.tables;

import android.database.sqlite.SQLiteDatabase;

import com.cyrodex.data.BaseTable;

public class LessonSessionTable extends BaseTable {

	public static final String Name = "session";

	public class Columns {
		/**
		 * Integer key that SQLite assigns on insert.
		 */
		public static final String ID = "sId";

		public static final String StartDate = "sDateStart";

		public static final String Duration = "sDuration";

		public static final String MediaFileId = "sMediaFileId";

		public static final String FilePositionStart = "sPositionStart";

		public static final String FilePositionEnd = "sPositionEnd";

		public static final String PauseCount = "sPauseCount";
	}

	/**
	 * Uses if not exists, unlike the other tables. Calling Create when the table is already there,
	 * as onUpgrade does after leaving this table in place, therefore keeps the table and its rows.
	 */
	private static final String TableSchema = " create table if not exists "
			+ Name + "(" + Columns.ID + " integer primary key autoincrement, "
			+ Columns.StartDate + " int not null," + Columns.Duration
			+ " int not null," + Columns.MediaFileId + " text not null,"
			+ Columns.FilePositionStart + " int not null,"
			+ Columns.FilePositionEnd + " int not null," + Columns.PauseCount
			+ " int not null);";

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
		return null;
	}

	@Override
	public String getDateUpdatedColumn() {
		return null;
	}

	public static void Create(SQLiteDatabase database) {
		database.execSQL(TableSchema);
	}
}
