/*
 * Runs lesson audio downloads one at a time through the platform DownloadManager, on a private
 * HandlerThread. onStartCommand queues each start request as a message. ServiceHandler records its
 * start id and calls onHandleIntent, which applies a request, cancel or restart to the stored
 * download status. Once no further start messages are queued, it calls processCompletedDownload,
 * which resumes or inspects the current download, finishes or fails it, enqueues the next pending
 * one through requestNewDownload and stops the service when nothing is current. The
 * DownloadManager completion receiver runs on the same handler, so it and the intent handling
 * never overlap. _currentDownloadDetails holds the single in-flight download.
 */
package com.cyrodex.service;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.cyrodex.IoHelper;
import com.cyrodex.Settings;
import com.cyrodex.SystemHelper;
import com.cyrodex.android.DownloadManagerHelper;
import com.cyrodex.broadcast.Definition;
import com.cyrodex.broadcast.NetworkChangeReceiver;
import com.cyrodex.data.CrudOperations;
import com.cyrodex.data.tables.MediaFileTable;
import com.cyrodex.model.MediaFileDownload;
import com.cyrodex.model.SimpleDataLayer;
import com.cyrodex.util.Network;
import com.cyrodex.welsh.app1.R;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service {

    /**
     * Looper of the worker thread; onDestroy quits it so the thread ends.
     */
    private volatile Looper mServiceLooper;
    /**
     * Handler on that looper. It receives the start messages and is also the scheduler for the
     * completion receiver, so both run on the one worker thread in arrival order.
     */
    private volatile ServiceHandler mServiceHandler;

    /**
     * The download currently handed to DownloadManager, or null when none. It is cleared after
     * completion, failure, cancel or reset, and reloaded from the database in
     * processCompletedDownload after a restart.
     */
    private MediaFileDownload _currentDownloadDetails = null;
    /**
     * Held whenever cancel, restart and processCompletedDownload check and change
     * _currentDownloadDetails.
     */
    private final Object _downloadLock = new Object();
    /**
     * Start id of the most recently handled message, passed to stopSelf(int). That call stops the
     * service only if no later start has been delivered, so a newer request keeps it alive.
     */
    private volatile int _lastStartId = 0;

    //region Download Manager fields

    private DownloadManager _downloadManager = null;
    /**
     * Completion receiver, registered on first use in getDownloadManager and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver _downloadManagerBroadcastReceiver = null;

    //endregion

    private static final String WORKING_FILE_NAME = "download.part";

    private static final Logger _logger  = LoggerFactory.getLogger(DownloadService.class);

    @Override
    public void onCreate() {
        super.onCreate();

        // Start up the thread running the service.  Note that we create a separate thread because
        // the service normally runs in the process's main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread(DownloadService.class.getSimpleName());
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        // arg1 carries the start id for stopSelf. The message's what stays 0, which onHandleIntent
        // tests with hasMessages(0) to see whether more start requests are waiting.
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any start messages still queued.
        mServiceLooper.quit();
        _currentDownloadDetails = null;
        _downloadManager = null;
        if (_downloadManagerBroadcastReceiver != null) {
            // The receiver exists only if getDownloadManager has run, hence the null check.
            unregisterReceiver(_downloadManagerBroadcastReceiver);
        }
        _downloadManagerBroadcastReceiver = null;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Recorded before handling, so a stopSelf issued while this message is handled uses
            // its id.
            _lastStartId = msg.arg1;
            onHandleIntent((Intent)msg.obj);
        }
    }

    /**
     * Applies one start request, then runs the pending-download check. An intent without extras,
     * or with type 0, throws before that check, so for that message the exception is only logged
     * and handled.
     */
    @SuppressLint("NewApi") protected void onHandleIntent(Intent intent) {
        _logger.debug("start");

        try {
            // Scenario 1: are we starting the service for reason specific to an intent?
            if (intent != null) {
                Bundle intentParameters = intent.getExtras();
                // getInt yields 0 when the type extra is absent, and case 0 rejects it.
                int intentType = intentParameters.getInt(IntentParameters.INTENT_TYPE);
                _logger.info("intentType:{}", intentType);
                String mediaFileId = intentParameters.getString(IntentParameters.MEDIA_FILE_ID);
                CrudOperations dataLayer = new CrudOperations(this);

                switch (intentType) {
                    case 0:
                        // No type was supplied with the intent
                        throw new IllegalArgumentException(DownloadService.class.getSimpleName() +
                            ".onStartCommand received an intent with an unsupported value for the " +
                            "IntentParameters.INTENT_TYPE_DOWNLOAD parameter. Value: " + intentType);
                    case IntentParameters.INTENT_TYPE_REQUEST_DOWNLOAD:
                        _logger.info("Saving download request for:{}", mediaFileId);
                        dataLayer.saveMediaFileDownloadStatus(mediaFileId, MediaFileTable.File_Download_Status_Download_Requested);
                        Definition.ActionLessonIntent.broadcastLessonUpdated(this, mediaFileId);
                        // The feedback messages only appear when nothing is downloading. The
                        // request itself has already been stored as requested and is picked up by
                        // the later check for pending downloads.
                        if (_currentDownloadDetails == null) {
                            // With wifi-only set and no wifi, the user is told the download is
                            // delayed. Otherwise a message is sent only when there is no
                            // connection at all.
                            if (Settings.getDownloadOverWifiOnly(this) && !Network.isWifiAvailable(this)) {
                                Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_download_delayed_because_no_wifi));
                            } else {
                                if (!Network.isConnected(this)) {
                                    Definition.broadcastUserFeedbackMessage(this, getString(R.string.message_no_network));
                                }
                            }
                        }
                        break;
                    case IntentParameters.INTENT_TYPE_CANCEL_DOWNLOAD:
                        synchronized (_downloadLock) {
                            _logger.info("Cancelling download request for:{}", mediaFileId);
                            // The cancel is stored whether or not this file is downloading.
                            // DownloadManager is touched only when it is the current download and
                            // has a token above 0.
                            dataLayer.saveMediaFileCancelDownload(mediaFileId);
                            if (_currentDownloadDetails != null &&
                                    _currentDownloadDetails.MediaFileId.equals(mediaFileId) &&
                                    _currentDownloadDetails.DownloadManagerToken > 0) {
                                // Removing the entry stops the transfer. Clearing the current
                                // download lets the check below move on to the next pending file.
                                getDownloadManager().remove(_currentDownloadDetails.DownloadManagerToken);
                                _currentDownloadDetails = null;
                            }
                        }
                        Definition.ActionLessonIntent.broadcastLessonUpdated(this, mediaFileId);
                        break;
                    case IntentParameters.INTENT_TYPE_CHECK_FOR_DOWNLOADS:
                        // Don't do anything here. The logic below for not receiving an intent
                        // will cause the service to check for downloads.
                        break;
                    case IntentParameters.INTENT_TYPE_RESTART_CURRENT_DOWNLOAD:
                        synchronized (_downloadLock) {
                            _logger.info("Restarting the current download");
                            if (_currentDownloadDetails != null &&
                                    _currentDownloadDetails.DownloadManagerToken > 0) {
                                getDownloadManager().remove(_currentDownloadDetails.DownloadManagerToken);
                                // Clears the stored token and the current download, so the check
                                // below can enqueue a fresh download.
                                resetDownloadStatus();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Scenario 2: is the Android device continuing the serve because it was marked as sticky?
            // OR
            // Scenario 3: has processing an intent been completed?

            if (!mServiceHandler.hasMessages(0) && _currentDownloadDetails == null){
                // Runs only when no other start message is queued and nothing is downloading. A
                // burst of requests is therefore checked once, after the last one, and while a
                // download runs its completion broadcast drives the next step. A null intent from
                // a sticky restart comes straight here.
                processCompletedDownload();
            }
        } catch (Exception ex) {
            _logger.error("Download service exception", ex);
            // The exception is logged and handled here, so the worker thread goes on to the next
            // message.
            SystemHelper.handleException(ex);
        }

    }

    /**
     * Reached from the completion receiver on the worker thread, after the broadcast's id matched
     * the current token.
     */
    private void downloadManagerIndicatesDownloadCompleted() {
        _logger.debug("downloadManagerIndicatesDownloadCompleted start");

        // Process the completed download before starting a new one.
        processCompletedDownload();
        _logger.debug("downloadManagerIndicatesDownloadCompleted end");
    }

    /**
     * Decides the next step from the current download's DownloadManager row. A missing row resets
     * the stored token, an invalid row records the failure and removes the entry, and a complete
     * row goes to completeDownload. A row that is neither leaves the download current, so nothing
     * more happens until its broadcast. If nothing is current afterwards, the next pending file is
     * enqueued unless the failure was critical, and the service stops when still idle.
     */
    @SuppressLint("NewApi") private synchronized void processCompletedDownload(){
        _logger.debug("start");
        boolean criticalErrorOccurred = false;

        synchronized (_downloadLock) {
            // A download may have been in progress when the service was stopped. If so,
            // process it.
            if (_currentDownloadDetails == null) {
                SimpleDataLayer dataLayer = new SimpleDataLayer(this);
                // In-memory state is empty after a restart, so the download recorded in the
                // database, with its token, is picked up again.
                _currentDownloadDetails = dataLayer.getCurrentDownload();
            }
            if (_currentDownloadDetails != null) {
                DownloadManagerHelper.DownloadManagerRow details = DownloadManagerHelper.getDownloadDetails(getDownloadManager(), _currentDownloadDetails.DownloadManagerToken);
                if (details == null) {
                    _logger.warn("No download details returned by DownloadManager for token: '{}'", _currentDownloadDetails.DownloadManagerToken);
                    // DownloadManager no longer knows the token, so the stored token is cleared
                    // and the next pending download can be requested below.
                    resetDownloadStatus();
                } else if (!details.getIsValid()) {
                    _logger.debug("Download status:{}, Reason: {}", details.getStatus(), details.getStatusReason());
                    CrudOperations dataLayer = new CrudOperations(this);
                    dataLayer.saveMediaFileFailure(_currentDownloadDetails.MediaFileId, details.getStatusReason());
                    Definition.ActionLessonIntent.broadcastLessonUpdated(this, _currentDownloadDetails.MediaFileId);
                    long statusReason = details.getStatusReason();
                    // These reasons, plus the values 500 and 401, set criticalErrorOccurred. That
                    // skips requestNewDownload in this pass, so the service stops instead. Any
                    // other failure reason lets the next pending download start at once.
                    if (statusReason == DownloadManager.ERROR_INSUFFICIENT_SPACE || statusReason == DownloadManager.ERROR_UNKNOWN
                            || statusReason == DownloadManager.ERROR_DEVICE_NOT_FOUND || statusReason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE
                            || statusReason == DownloadManager.ERROR_FILE_ERROR || statusReason == 500 || statusReason == 401) {
                        criticalErrorOccurred = true;
                    }
                    // Drops the failed entry from DownloadManager along with any partial file.
                    getDownloadManager().remove(_currentDownloadDetails.DownloadManagerToken);
                    _currentDownloadDetails = null;
                } else if (details.getIsComplete()) {
                    // completeDownload clears the current download, so a new one is requested just
                    // below.
                    completeDownload(details);
                }
            }

            // If we don't have an active download, request a new one
            if (_currentDownloadDetails == null && !criticalErrorOccurred) {
                requestNewDownload();
            }
            // stopSelf runs only when nothing is in progress. While a download is enqueued the
            // service stays alive to receive its completion broadcast. A start request that came
            // after the last one handled keeps it alive too, so that request is not lost.
            if (_currentDownloadDetails == null) {
                _logger.info("Stopping self...");
                stopSelf(_lastStartId);
            }

        }

        _logger.debug("end");
    }

    /**
     * Clears the stored DownloadManager token for the current file and forgets it in memory.
     * Callers must make sure _currentDownloadDetails is not null.
     */
    private void resetDownloadStatus() {
        CrudOperations dataLayer = new CrudOperations(this);
        dataLayer.saveMediaFileResetDownloadManagerToken(_currentDownloadDetails.MediaFileId);
        _currentDownloadDetails = null;
    }

    /**
     * Fixed path that completeDownload copies from; requestNewDownload deletes it before each
     * enqueue.
     */
    private File getWorkingFile() {
        return new File(SystemHelper.getExternalFileDirectory(this), WORKING_FILE_NAME);
    }

    /**
     * Copies the finished working file into the mp3 directory as MediaFileId plus ".mp3" (id "42"
     * gives "42.mp3"), replacing an older copy. It records success with that name or a file error,
     * then removes the DownloadManager entry and clears the current download. The caller holds
     * _downloadLock.
     */
    @SuppressLint("NewApi") private void completeDownload(DownloadManagerHelper.DownloadManagerRow downloadDetails) {
        _logger.debug("Start");

        boolean fileCopiedSuccessfully = false;
        String finalFileName = null;
        try {
            File finalFile = new File(SystemHelper.getMp3FileDirectory(this), _currentDownloadDetails.MediaFileId + ".mp3");
            if (finalFile.exists()){
                finalFile.delete();
            }
            IoHelper.copyFile(getWorkingFile().getAbsolutePath(), finalFile.getAbsolutePath());
            fileCopiedSuccessfully = true;
            finalFileName = finalFile.getName();
        } catch (IOException e) {
            _logger.error("Exception trying to copy file to final directory", e);
        }

        CrudOperations dataLayer = new CrudOperations(this);
        if (fileCopiedSuccessfully){
            dataLayer.saveMediaFileDownloadSuccess(_currentDownloadDetails.MediaFileId, finalFileName);
            Definition.ActionLessonIntent.broadcastLessonUpdated(this, _currentDownloadDetails.MediaFileId);
        } else{
            // A failed copy is recorded as a file error, which is one of the reasons treated as
            // critical in processCompletedDownload.
            dataLayer.saveMediaFileFailure(_currentDownloadDetails.MediaFileId, DownloadManager.ERROR_FILE_ERROR);
            Definition.ActionLessonIntent.broadcastLessonUpdated(this, _currentDownloadDetails.MediaFileId);
        }

        // The removal comes after the copy because removing a DownloadManager entry also deletes
        // its downloaded file.
        getDownloadManager().remove(_currentDownloadDetails.DownloadManagerToken);
        _currentDownloadDetails = null;
        _logger.debug("endings");
    }

    //region Download Manager

    @SuppressLint("NewApi") private DownloadManager getDownloadManager() {
        // Fetches the system DownloadManager lazily. On first use it registers the completion
        // receiver with mServiceHandler as scheduler, so onReceive runs on the worker thread and
        // never overlaps onHandleIntent.
        if (_downloadManager == null) {
            _downloadManager = (DownloadManager)this.getSystemService(DownloadService.DOWNLOAD_SERVICE);
        }
        if (_downloadManagerBroadcastReceiver == null) {
            _downloadManagerBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (_currentDownloadDetails != null) {
                            // A broadcast with no id reads as 0. Broadcasts for other downloads
                            // are ignored.
                            long downloadToken = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            _logger.info("DownloadManager has broadcasted. Token: {}", downloadToken);
                            if (_currentDownloadDetails.DownloadManagerToken == downloadToken) {
                                downloadManagerIndicatesDownloadCompleted();
                            }
                        }
                    } catch (Exception ex) {
                        SystemHelper.handleException(ex);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(_downloadManagerBroadcastReceiver, filter, null, mServiceHandler);
        }
        return _downloadManager;
    }

    /**
     * Picks the next pending download and enqueues it when connectivity and storage allow. Without
     * wifi it waits if wifi-only is set or there is no connection at all. NetworkChangeReceiver is
     * enabled only while waiting for a network and is disabled when nothing is pending or a
     * download proceeds.
     */
    @SuppressLint("NewApi") private void requestNewDownload() {
        _logger.debug("start");

        boolean wifiOnly = Settings.getDownloadOverWifiOnly(this);
        SimpleDataLayer dataLayer = new SimpleDataLayer(this);
        MediaFileDownload newDownload = dataLayer.getNextLessonDownload();
        if (newDownload == null) {
            _logger.trace("Nothing to download");
            NetworkChangeReceiver.disableReceiver(this);
        } else if (!Network.isWifiAvailable(this) && (wifiOnly || !Network.isConnected(this))) {
            _logger.trace("Skipping download, insufficient connectivity");
            NetworkChangeReceiver.enableReceiver(this);
        } else {
            NetworkChangeReceiver.disableReceiver(this);
            // Without storage nothing becomes current, so processCompletedDownload then stops the
            // service.
            if (SystemHelper.isStorageAvailable()) {
                _currentDownloadDetails = newDownload;
                if (_currentDownloadDetails != null) {
                    File workingFile = getWorkingFile();
                    if (workingFile.exists()) {
                        // Removed so the new download doesn't meet a leftover file at the fixed
                        // working name.
                        workingFile.delete();
                    }
                    _logger.debug("MediaFileId:{}", _currentDownloadDetails.MediaFileId);
                    _logger.debug("URL:{}", _currentDownloadDetails.getUrl());
                    if (!_currentDownloadDetails.getIsUrlRooted()) {
                        _logger.debug("Non-rooted URL");
                        // A relative URL such as "x.mp3" is prefixed with the lesson_default_url
                        // resource before being enqueued.
                        _currentDownloadDetails.setUrl(getString(R.string.lesson_default_url) + _currentDownloadDetails.getUrl());
                        _logger.debug("URL:{}", _currentDownloadDetails.getUrl());
                    }
                    _logger.debug("File name:{}", _currentDownloadDetails.FileName);
                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_currentDownloadDetails.getUrl()));
                        request.setDescription(_currentDownloadDetails.getLessonDisplayDetails());
                        request.setTitle(getString(R.string.service_download_notification_title));
                        // Every download is saved under the same working name, which fits the rule
                        // that only one is in progress at a time.
                        request.setDestinationInExternalFilesDir(this, null, WORKING_FILE_NAME);
                        request.addRequestHeader("User-Agent", SystemHelper.getUserAgent());
                        if (Settings.getDownloadOverWifiOnly(this)) {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        } else {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        }
                        // The returned id becomes the token matched against completion broadcasts
                        // and looked up in processCompletedDownload.
                        _currentDownloadDetails.DownloadManagerToken = getDownloadManager().enqueue(request);
                    } catch (RuntimeException ex) {
                        // A request that can't be built or enqueued is recorded as failed and is
                        // no longer current, so the service can stop and take later requests.
                        _logger.error("Download service exception", ex);
                        SystemHelper.handleException(ex);
                        new CrudOperations(this).saveMediaFileFailure(_currentDownloadDetails.MediaFileId, DownloadManager.ERROR_UNKNOWN);
                        Definition.ActionLessonIntent.broadcastLessonUpdated(this, _currentDownloadDetails.MediaFileId);
                        _currentDownloadDetails = null;
                        return;
                    }
                    CrudOperations crud = new CrudOperations(this);
                    // Persisting the token lets the download be matched again after the service
                    // restarts and reloads the current download from the database.
                    crud.saveMediaFileDownloadManagerToken(_currentDownloadDetails.MediaFileId, _currentDownloadDetails.DownloadManagerToken);
                    Definition.ActionLessonIntent.broadcastLessonUpdated(this, _currentDownloadDetails.MediaFileId);
                }
            }
        }
    }

    //endregion

    //region Intent static functions

    public static Intent getDownloadFileIntent(Context context, String mediaFileId){
        // The type extra selects the branch in onHandleIntent, and the id names the media file
        // acted on.
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(IntentParameters.MEDIA_FILE_ID, mediaFileId);
        intent.putExtra(IntentParameters.INTENT_TYPE, IntentParameters.INTENT_TYPE_REQUEST_DOWNLOAD);
        return intent;
    }

    public static Intent getDownloadCancelIntent(Context context, String mediaFileId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(IntentParameters.MEDIA_FILE_ID, mediaFileId);
        intent.putExtra(IntentParameters.INTENT_TYPE, IntentParameters.INTENT_TYPE_CANCEL_DOWNLOAD);
        return intent;
    }

    /**
     * No media file id is needed, since a restart acts only on the current download.
     */
    public static Intent getDownloadRestartCurrentIntent(Context context){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(IntentParameters.INTENT_TYPE, IntentParameters.INTENT_TYPE_RESTART_CURRENT_DOWNLOAD);
        return intent;
    }

    public static Intent getServiceWakeIntent(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(IntentParameters.INTENT_TYPE, IntentParameters.INTENT_TYPE_CHECK_FOR_DOWNLOADS);
        return intent;
    }

    public static void checkForStalledDownloads(Context context) {
        // A check-type start runs only the pending-download check. After a restart this also picks
        // the current download up again from the database.
        context.startService(getServiceWakeIntent(context));
    }

    //endregion

    private static class IntentParameters{

        /**
         * Type 0 is left unused because getInt returns 0 for a missing type, and onHandleIntent
         * rejects it.
         */
        public static final String MEDIA_FILE_ID = "mediaFileId";
        public static final String INTENT_TYPE = "type";
        public static final int INTENT_TYPE_REQUEST_DOWNLOAD = 1;
        public static final int INTENT_TYPE_CANCEL_DOWNLOAD = 2;
        public static final int INTENT_TYPE_CHECK_FOR_DOWNLOADS = 3;
        public static final int INTENT_TYPE_RESTART_CURRENT_DOWNLOAD = 4;

    }

}
