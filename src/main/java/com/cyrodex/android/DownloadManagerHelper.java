/*
 * Looks up one DownloadManager download by its id and copies the cursor's first row into a small
 * value object. getDownloadDetails builds a query filtered by that id and reads the row while the
 * cursor is open. It closes the cursor before returning, so callers get plain fields rather than a
 * live Cursor.
 */
package com.cyrodex.android;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadManagerHelper {

    private static final Logger _logger = LoggerFactory.getLogger(DownloadManagerHelper.class);

    /**
     * Snapshot of one download row; all of its values are read once in the constructor.
     */
    public static class DownloadManagerRow {

        private long _token = 0;
        private int _status = 0;
        private long _bytesDownloaded = 0;
        private long _totalBytes = 0;
        private long _statusReason = 0;
        private String _filePath = null;

        /**
         * Reads from the cursor's current row, so the cursor must already be positioned on a row
         * that has the DownloadManager columns.
         */
        public DownloadManagerRow(Cursor c) {
            _token = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            _status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            _bytesDownloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            _totalBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            _statusReason = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_REASON));

            // The local path is read only for a successful download; for any other status
            // getLocalFilePath returns null.
            if (getIsComplete()) {
                _filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                // The path part of the file uri, with its escapes decoded.
                _filePath = Uri.parse(_filePath).getPath();
            }
        }

        public boolean getIsValid() {
            // A token of 0 is the field default, so a row without a positive id counts as invalid,
            // as does a failed one; a pending, running or paused download counts as valid.
            return _token > 0 && _status != DownloadManager.STATUS_FAILED;
        }

        public boolean getIsComplete() {
            return _status == DownloadManager.STATUS_SUCCESSFUL;
        }

        public long getStatusReason() {
            return _statusReason;
        }

        public int getStatus() {
            return _status;
        }

        public String getLocalFilePath() {
            return _filePath;
        }
    }



    // Get details on a DownloadManager download via a Cursor Query
    @SuppressLint("NewApi")
    public static DownloadManagerRow getDownloadDetails(DownloadManager downloadManager, long downloadManagerToken) {

        DownloadManagerRow downloadManagerRow = null;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadManagerToken);

        Cursor c = null;
        try {
            c = downloadManager.query(query);
            // moveToFirst is false when no download has this id, which leaves the result null.
            if(c.moveToFirst()) {
                downloadManagerRow = new DownloadManagerRow(c);
            }

        } finally {
            // Closed in finally so the cursor is released even when building the row throws.
            if (c != null) {
                c.close();
            }
        }

        return downloadManagerRow;
    }
}
