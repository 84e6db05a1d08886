package com.cyrodex.model;

import java.util.Date;

/**
 * One lesson media file as shown in lists; DownloadStatus uses 0 none, 1 requested, 2 started, 3
 * failed, 4 completed.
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
    public long DownloadStatusError = 0;

    public String toString() {
        // Identifier plus ":File" when a local path is set, then the status letter, e.g.
        // "L1:File:C".
        String display = Identifier;
        if (FileNameLocal != null) display += ":File";
        if (DownloadStatus != 0) display += ":" + getDownloadStatusValue();
        return display;
    }

    public void setDownloadStatus(int status){
        DownloadStatus =status;
    }
    public void setDownloadError(long error){
        DownloadStatusError = error;
    }
    public String getDownloadStatusValue() {
        String status="";
        // Unknown status values map to an empty string.
        switch (DownloadStatus){
            case 1:
                status = "R";
                break;
            case 2:
                status = "I";
                break;
            case 3:
                status = "F";
                break;
            case 4:
                status = "C";
                break;
        }
        return status;
    }

    public long getDownloadStatusError(){
        return DownloadStatusError;
    }

    public void setDownloadRequested(){
        this.DownloadStatus = 1;
    }
    public void setDownloadStarted(){
        this.DownloadStatus = 2;
    }
    public void setDownloadCompleted(){
        // Completion also sets a non-null local path, which makes the lesson count as playable.
        this.DownloadStatus = 4;
        this.FileNameLocal ="/TODO set this file path to something proper, like";
    }
    public void setDownloadCancelled(){
        setDownloadStatus(0);
    }
    /**
     * Keeps the error code only while the status is failed.
     */
    public void setDownloadFailed(long error){
        this.DownloadStatus = 3;
        this.DownloadStatusError = error;
    }

    public boolean getIsValidForPlayer(){
        return this.FileNameLocal != null;
    }

    public boolean getIsDownloadInProgress(){
        return this.DownloadStatus == 2;
    }
    public boolean getIsDownloadPending(){
        return this.DownloadStatus == 1;
    }
    public boolean getIsDownloadFailed(){
        return this.DownloadStatus == 3;
    }
    /**
     * A download is offered when no local file exists and none is pending or running; failed and
     * cancelled lessons qualify again.
     */
    public boolean getIsDownloadPossible(){
        return !this.getIsValidForPlayer() && this.DownloadStatus != 1 && this.DownloadStatus != 2;
    }


}
