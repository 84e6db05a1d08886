/*
 * Manages one process-wide SQLite database for the course, lesson, media file and session tables,
 * and gives callers query and save helpers on top of it. getInstance builds the helper lazily from
 * the application context. The query methods pass each cursor row to an IRowHelper to build
 * objects, while saveRow and insertRow write ContentValues into a BaseTable and stamp its date
 * columns. backup closes and discards the shared instance before copying the file, so the next
 * getInstance call opens a new helper.
 */
package com.cyrodex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrodex.IoHelper;
import com.cyrodex.data.tables.CourseTable;
import com.cyrodex.data.tables.LessonSessionTable;
import com.cyrodex.data.tables.LessonTable;
import com.cyrodex.data.tables.MediaFileTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlDatabaseHelper extends SQLiteOpenHelper {

	private static final Logger _logger = LoggerFactory
			.getLogger(SqlDatabaseHelper.class);

	/**
	 * Shared helper; null until the first getInstance call, and null again after backup.
	 */
	private static SqlDatabaseHelper _instance = null;

	public static SqlDatabaseHelper getInstance(Context context) {
		if (_instance == null) {
			// The application context is kept rather than the caller's, so the long-lived helper
			// does not hold on to a short-lived context.
			_instance = new SqlDatabaseHelper(context.getApplicationContext());
		}

		return _instance;
	}

	public static void backup(Context context, String filePath)
			throws IOException {
		if (_instance == null) {
			getInstance(context);
		}

		// The path is read while the helper is still open, because the file is copied only after
		// the connection is released.
		final String databasePath = _instance.getWritableDatabase().getPath();
		_logger.warn("Backuping up SSIW database from {} to {}", databasePath,
				filePath);
		// Closing first means the copy is made with no open connection. Clearing _instance makes
		// later callers get a new helper instead of this closed one.
		_instance.close();
		_instance = null;
		IoHelper.copyFile(databasePath, filePath);
	}

	public static SQLiteDatabase getWriteableDatabase(Context context) {
		return getInstance(context).getWritableDatabase();
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private SqlDatabaseHelper(Context context) {
		super(context, Constants.DATABASE_NAME, null,
				Constants.DATABASE_VERSION);
	}

	private class Constants {

		public static final String DATABASE_NAME = "ssiw.db";

		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database.
		 */
		public static final int DATABASE_VERSION = 26;

		public static final boolean RESET_LESSON_SESSION = false;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		CourseTable.Create(database);
		LessonTable.Create(database);
		MediaFileTable.Create(database);
		LessonSessionTable.Create(database);
	}

	/**
	 * Does nothing until some caller has created the shared helper; VACUUM rebuilds the file to
	 * reclaim free pages.
	 */
	public static void compactDatabase() {
		if (_instance != null) {
			_instance.getWritableDatabase().execSQL("VACUUM");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		_logger.warn("Upgrading database from version {} to {}", oldVersion,
				newVersion);

		// Course, lesson and media file tables are dropped and rebuilt empty, so their rows are
		// lost on any version change. The session table is not dropped, and its create statement
		// uses if not exists, so its rows survive.
		DropTable(database, MediaFileTable.Name);
		DropTable(database, LessonTable.Name);
		DropTable(database, CourseTable.Name);

		onCreate(database);
	}

	private void DropTable(SQLiteDatabase database, String table) {
		String DROP_TABLE = "DROP TABLE IF EXISTS ";
		database.execSQL(DROP_TABLE + table);
	}

	/**
	 * Returns the first row whose whereColumnName equals whereColumnValue, built by rowHelper, or
	 * null when no row matches; the cursor is closed even if CreateFromCursor throws.
	 */
	public <T> T GetObject(String tableName, String[] columns,
			String whereColumnName, String whereColumnValue,
			IRowHelper<T> rowHelper) {
		SQLiteDatabase database = getWritableDatabase();

		Cursor cursor = null;

		try {
			// The value is passed as a bound argument, while the table and column names are
			// concatenated into the SQL.
			cursor = database.query(tableName, columns, whereColumnName
					+ " = ?", new String[] { String.valueOf(whereColumnValue) },
					null, null, null);
			if (cursor.moveToFirst()) {
				return rowHelper.CreateFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	public <T> T rawQueryToObject(String sql, IRowHelper<T> rowHelper) {
		return rawQueryToObject(sql, null, rowHelper);
	}

	/**
	 * Builds an object from the first result row only: further rows are ignored, and an empty
	 * result gives null.
	 */
	public <T> T rawQueryToObject(String sql, String[] selectionArgs,
			IRowHelper<T> rowHelper) {
		SQLiteDatabase database = getWritableDatabase();

		Cursor cursor = null;

		try {
			cursor = database.rawQuery(sql, selectionArgs);
			if (cursor.moveToFirst()) {
				return rowHelper.CreateFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	public <T> List<T> rawQueryToList(String sql, IRowHelper<T> rowHelper) {
		return rawQueryToList(sql, null, rowHelper);
	}

	public <T> List<T> rawQueryToList(String sql, String[] selectionArgs,
			IRowHelper<T> rowHelper) {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = null;

		try {
			_logger.debug(sql);

			cursor = database.rawQuery(sql, selectionArgs);
			// ConvertCursorToList already closes the cursor, which is why the finally block checks
			// isClosed before closing.
			return ConvertCursorToList(cursor, rowHelper);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Walks every row from first to last, so an empty cursor yields an empty list rather than
	 * null; the cursor is always closed on return.
	 */
	private <T> List<T> ConvertCursorToList(Cursor cursor,
			IRowHelper<T> rowHelper) {
		List<T> itemList = new ArrayList<T>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				T item = rowHelper.CreateFromCursor(cursor);
				itemList.add(item);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}

	/**
	 * Selects a constant 1 instead of real columns, since only whether any row matches is needed.
	 */
	private boolean rowExists(String tableName, String idColumnName, String id) {
		Cursor cursor = null;

		try {
			String query = "select 1 from " + tableName + " where "
					+ idColumnName + "=?;";
			cursor = getWritableDatabase().rawQuery(query,
					new String[] { String.valueOf(id) });
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts by primary key. When a row with id exists, it is updated and the table's
	 * date-updated column, if any, is set to now; otherwise data is inserted with the date-created
	 * column set to now. For example, a course row gets cDateCreated only on insert, since
	 * CourseTable has no date-updated column. id is used only to find the row, so data must itself
	 * carry the key column for an insert to store it.
	 */
	public void saveRow(BaseTable table, ContentValues data, String id) {
		SQLiteDatabase database = getWritableDatabase();
		if (rowExists(table.getName(), table.getPrimaryKeyColumn(), id)) {
			// Update
			final String dateUpdatedColumnName = table.getDateUpdatedColumn();
			if (dateUpdatedColumnName != null) {
				putCurrentDateTimeIntoValues(data, dateUpdatedColumnName);
			}
			database.update(table.getName(), data,
					table.getPrimaryKeyColumn() + "=?",
					new String[] { String.valueOf(id) });

		} else {
			// Insert
			final String dateCreatedColumnName = table.getDateCreatedColumn();
			if (dateCreatedColumnName != null) {
				putCurrentDateTimeIntoValues(data, dateCreatedColumnName);
			}

			database.insert(table.getName(), null, data);
		}
	}

	/**
	 * Writes into the caller's ContentValues the current time in milliseconds since the epoch.
	 */
	private void putCurrentDateTimeIntoValues(ContentValues values, String key) {
		Date date = new Date();
		values.put(key, date.getTime());
	}

	/**
	 * Inserts without checking for an existing row and returns the new row id; only the
	 * date-created column is stamped.
	 */
	public long insertRow(BaseTable table, ContentValues data) {
		SQLiteDatabase database = getWritableDatabase();

		String dateCreatedColumnName = table.getDateCreatedColumn();
		if (dateCreatedColumnName != null) {
			// Milliseconds since the epoch, as saveRow stores them.
			putCurrentDateTimeIntoValues(data, dateCreatedColumnName);
		}

		// Throws on failure instead of returning -1
		long rowId = database.insertOrThrow(table.getName(), null, data);

		return rowId;
	}
}
