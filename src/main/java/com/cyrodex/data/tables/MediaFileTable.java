/*
 * Declares the media file table, which records each media file of a lesson with its remote
 * address, local path, playback position, source and download state. It reports its key and both
 * date columns to the shared save helpers. The source and download status codes below are the
 * integers stored in the source and status columns.
 */
package com.cyrodex.data.tables;

import android.database.sqlite.SQLiteDatabase;

import com.cyrodex.data.BaseTable;

public class MediaFileTable extends BaseTable {

	public static final String Name = "mediaFile";

	/**
	 * Codes for where a file came from, stored in the source column; None is the column default.
	 */
	public static final int File_Source_None = 0;
	public static final int File_Source_Download = 1;

	public static final int File_Source_Device = 2;

	/**
	 * Download state codes stored in the status column. None is the column default, so a row
	 * inserted without a status reads as 0.
	 */
	public static final int File_Download_Status_None = 0;
	public static final int File_Download_Status_Download_Requested = 1;
	public static final int File_Download_Status_Download_In_Progress = 2;
	public static final int File_Download_Status_Download_Failed = 3;
	public static final int File_Download_Status_Complete = 4;

	public class Columns {
		public static final String ID = "mfId";

		public static final String Title = "mfTitle";

		public static final String LessonID = "mfLessonId";

		public static final String Notes = "mfNotes";

		public static final String Region = "mfRegion";

		public static final String FileName = "mfFileName";

		public static final String Url = "mfUrl";

		public static final String FileSize = "mfFileSize";

		public static final String Order = "mfOrder";

		public static final String FilePathLocal = "mfFilePathLocal";

		public static final String CurrentPosition = "mfCurrentPosition";

		public static final String FileSource = "mfSource";

		public static final String FileDownloadStatus = "mfStatus";

		public static final String IsCurrent = "mfIsCurrent";

		public static final String DownloadManagerToken = "mfDownloadManagerToken";

		public static final String DownloadManagerError = "mfDownloadManagerError";
		
		public static final String DateCreated = "mfDateCreated";

		public static final String DateUpdated = "mfDateUpdated";
	}

	/**
	 * Both date columns are declared int but hold milliseconds since the epoch. DateCreated is not
	 * null, and saveRow or insertRow fill it on insert. DateUpdated stays null until the first
	 * update through saveRow.
	 */
	private static final String TableSchema = "create table " + Name
			+ "(" 
				+ Columns.ID + " text primary key not null, "
				+ Columns.Title + " text not null," 
				+ Columns.LessonID + " text not null,"
				+ Columns.Notes + " text not null," 
				+ Columns.Region + " text not null,"
				+ Columns.FileName + " text not null," 
				+ Columns.Url + " text not null," 
				+ Columns.FileSize + " text not null,"
				+ Columns.Order + " int not null," 
				+ Columns.FilePathLocal + " text null,"
				+ Columns.CurrentPosition + " int null,"
				+ Columns.FileSource + " int not null default " + File_Source_None + ","
				+ Columns.FileDownloadStatus + " int not null default " + File_Download_Status_None + ","
				+ Columns.DownloadManagerToken + " int null,"
				+ Columns.DownloadManagerError + " int null,"
				+ Columns.IsCurrent + " int not null,"
				+ Columns.DateCreated + " int not null,"
				+ Columns.DateUpdated + " int null"
				 + ");";

	/**
	 * Returns the id, title, local path, current position and download status columns.
	 */
	public static String[] AllColumns() {
		String[] columns = new String[] { Columns.ID, Columns.Title, Columns.FilePathLocal, Columns.CurrentPosition, Columns.FileDownloadStatus };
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

	/**
	 * Returning a column here makes saveRow stamp it with the current time on every update of an
	 * existing file row.
	 */
	@Override
	public String getDateUpdatedColumn() {
		return Columns.DateUpdated;
	}
}
