/*
 * Models one lesson media file and its download state. The setDownload* methods move
 * DownloadStatus between MediaFileTable codes, and the getIs* methods read that state back.
 * Whether a lesson can be played depends only on FileNameLocal being non-null, not on the status
 * code. getIsDownloadPossible combines both checks, so a download is offered only when there is no
 * local path and the file is neither requested nor in progress.
 */
package com.cyrodex.model;

import com.cyrodex.data.tables.MediaFileTable;

import java.util.Date;

/**
 * One lesson media file as shown in lists; DownloadStatus holds a MediaFileTable download status.
 */
public class Lesson {
    public String Identifier = null;
    public String Title = null;
    public double Position = 0;
    public String Notes = null;
    public int PlayCount = 0;
    public Date LastPlayed = null;
    public String FileIdentifier = null;
    public String FileName = null;
    public String FileNameLocal = null;
    public int CurrentPosition = 0;
    public int DownloadStatus = 0;
    /**
     * Error code set by setDownloadFailed or setDownloadError; no other setter clears it, so it
     * keeps its last value after the status changes.
     */
    public long DownloadStatusError = 0;

    /**
     * Starts from Identifier, appends ":File" when a local path exists, and appends ":" plus the
     * status letter when the status is not None. For example, after setDownloadCompleted on "L1"
     * the result is "L1:File:C".
     */
    public String toString() {
        String display = Identifier;
        if (FileNameLocal != null) display += ":File";
        if (DownloadStatus != MediaFileTable.File_Download_Status_None) display += ":" + getDownloadStatusValue();
        return display;
    }

    public void setDownloadStatus(int status){
        DownloadStatus =status;
    }
    public void setDownloadError(long error){
        DownloadStatusError = error;
    }
    /**
     * Maps the status code to a single letter. Any code outside the four cases, including None,
     * gives an empty string.
     */
    public String getDownloadStatusValue() {
        String status="";
        switch (DownloadStatus){
            case MediaFileTable.File_Download_Status_Download_Requested:
                status = "R";
                break;
            case MediaFileTable.File_Download_Status_Download_In_Progress:
                status = "I";
                break;
            case MediaFileTable.File_Download_Status_Download_Failed:
                status = "F";
                break;
            case MediaFileTable.File_Download_Status_Complete:
                status = "C";
                break;
        }
        return status;
    }

    public long getDownloadStatusError(){
        return DownloadStatusError;
    }

    public void setDownloadRequested(){
        this.DownloadStatus = MediaFileTable.File_Download_Status_Download_Requested;
    }
    public void setDownloadStarted(){
        this.DownloadStatus = MediaFileTable.File_Download_Status_Download_In_Progress;
    }
    /**
     * Also assigns FileNameLocal, which makes getIsValidForPlayer return true from then on.
     */
    public void setDownloadCompleted(){
        this.DownloadStatus = MediaFileTable.File_Download_Status_Complete;
        this.FileNameLocal ="/TODO set this file path to something proper, like";
    }
    /**
     * Resets only the status to None; FileNameLocal and DownloadStatusError stay as they were.
     */
    public void setDownloadCancelled(){
        setDownloadStatus(MediaFileTable.File_Download_Status_None);
    }
    public void setDownloadFailed(long error){
        this.DownloadStatus = MediaFileTable.File_Download_Status_Download_Failed;
        this.DownloadStatusError = error;
    }

    /**
     * Ignores DownloadStatus, so a row with a local path counts as playable whatever its status.
     */
    public boolean getIsValidForPlayer(){
        return this.FileNameLocal != null;
    }

    public boolean getIsDownloadInProgress(){
        return this.DownloadStatus == MediaFileTable.File_Download_Status_Download_In_Progress;
    }
    public boolean getIsDownloadPending(){
        return this.DownloadStatus == MediaFileTable.File_Download_Status_Download_Requested;
    }
    public boolean getIsDownloadFailed(){
        return this.DownloadStatus == MediaFileTable.File_Download_Status_Download_Failed;
    }
    /**
     * None and Failed both allow a new download. For example, status Failed with a null
     * FileNameLocal returns true, while Requested returns false.
     */
    public boolean getIsDownloadPossible(){
        return !this.getIsValidForPlayer() && this.DownloadStatus != MediaFileTable.File_Download_Status_Download_Requested
                && this.DownloadStatus != MediaFileTable.File_Download_Status_Download_In_Progress;
    }


}
