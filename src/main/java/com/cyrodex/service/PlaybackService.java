/*
 * Plays one lesson's audio file through a MediaPlayer inside an Android service that clients bind
 * to locally. Public commands post messages to a ServiceHandler on a private HandlerThread, and
 * the handler runs the matching underscore method there, so commands run one at a time and in
 * order, then notifies the registered listener. The player is guarded by _mediaPlayerLock. The
 * current lesson, its session recorder, audio focus and the headset receiver are shared state that
 * the handler-thread methods change. A lesson is selected (on creation, the one saved in
 * Settings), prepared lazily, and played once audio focus is granted, with a foreground
 * notification. Position and session history are written through CrudOperations when the player is
 * cleaned up or playback completes.
 */
package com.cyrodex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.cyrodex.Settings;
import com.cyrodex.SystemHelper;
import com.cyrodex.broadcast.Definition;
import com.cyrodex.data.CrudOperations;
import com.cyrodex.model.LessonForPlayback;
import com.cyrodex.model.LessonSessionRecorder;
import com.cyrodex.model.SimpleDataLayer;
import com.cyrodex.welsh.app.ViewLessonActivity;
import com.cyrodex.welsh.app1.R;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Crud Operations Service for database interaction
 *
 */
public class PlaybackService extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener

{
    private final static Logger LOGGER = LoggerFactory
            .getLogger(PlaybackService.class);

    /**
     * Notification id passed to startForeground. Android rejects an id of 0 there, so it must stay
     * nonzero.
     */
    private static final int ONGOING_NOTIFICATION = 1;

    /**
     * Set in onCreate and quit in onDestroy. Volatile because binder and main-thread callers read
     * these fields while the handler thread does the work.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;					//This is thread-safe


    /**
     * Non-null only while audio focus is held, so abandonAudioFocus knows whether there is a
     * receiver to unregister.
     */
    private AudioBroadcastReceiver _audioEventsBroadcastReceiver = null;
    private MediaPlayer _mediaPlayer = null;
    /**
     * Every player access takes this monitor. Java monitors are reentrant, so _seekBack can call
     * getCurrentPosition while already holding it.
     */
    private Object _mediaPlayerLock = new Object();
    /**
     * Created on the first start after a session ends; finished, saved and set back to null by
     * completeLessonSession.
     */
    private LessonSessionRecorder _currentLessonSession = null;
    /**
     * CurrentPosition here is the cached position, and it is the only position available while no
     * player exists.
     */
    private LessonForPlayback _currentLesson = null;
    /**
     * Both created lazily by requestAudioFocus and cleared by abandonAudioFocus, so the same
     * listener instance is used for requesting and abandoning focus.
     */
    private AudioManager _audioManager = null;
    private AudioManager.OnAudioFocusChangeListener _audioFocusChangeListener = null;
    /**
     * Single listener; each registration replaces the previous one. It is called after every
     * handled message.
     */
    private IPlaybackServiceStateChanged _onStateChangedListener;
    /**
     * Set by onBind and cleared by onUnbind; stopSelfIfNothingConnected reads it after completion
     * or error.
     */
    private boolean _hasClients = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LOGGER.debug("onCreate");

        // Every command, seek and audio focus change runs on this one thread, which keeps them
        // serialized.
        HandlerThread thread = new HandlerThread("PlaybackService");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(this, mServiceLooper);
        // Must come after the handler exists because it only queues a message; the saved lesson
        // loads after onCreate returns.
        loadLastPlayingLesson();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //i.e. if this Service was started instead of bound.
        LOGGER.info("onStartCommand");
        // A started service keeps running until stopSelf, so a started instance is not stopped by
        // onUnbind's check alone.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Read without the lock, so a caller may see the lesson change if a select is handled
     * concurrently.
     */
    public LessonForPlayback getLesson() {
        return _currentLesson;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOGGER.info("onUnbind()");
        // A playing service keeps running in the background after its last client leaves; an idle
        // one stops.
        if (!getIsPlaying()) {
            LOGGER.trace("Not playing. Stopping self");
            stopSelf();
        }
        _hasClients = false;
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGGER.trace("OnBind");
        _hasClients = true;
        return new Control();
    }

    public void registerStateChangedListener(IPlaybackServiceStateChanged onStateChangedListener) {
        this._onStateChangedListener = onStateChangedListener;
    }

    public boolean getIsPlaying() {
        synchronized (_mediaPlayerLock) {
            return _mediaPlayer != null && _mediaPlayer.isPlaying();
        }
    }

    /**
     * Copies the live player position into the lesson's cached CurrentPosition, so the last known
     * position survives after the player is released. Returns 0 when there is no lesson.
     */
    public int getCurrentPosition() {
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null)
                _currentLesson.CurrentPosition = _mediaPlayer.getCurrentPosition();
        }
        return _currentLesson != null ? _currentLesson.CurrentPosition : 0;
    }

    public int getDuration() {
        synchronized (_mediaPlayerLock) {
            return _mediaPlayer != null ? _mediaPlayer.getDuration() : 0;
        }
    }


    /**
     * Seeks are queued so they are applied in order with play, pause and select commands on the
     * handler thread.
     */
    public void seekBack(int milliseconds) {
        mServiceHandler.seek(ServiceHandler.SEEK_BACK, milliseconds);
    }

    /**
     * Relative to the live position. For example, at 30000 ms, seekBack(5000) seeks to 25000.
     */
    private void _seekBack(int milliseconds) {
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null)
                _mediaPlayer.seekTo(getCurrentPosition() - milliseconds);
        }
    }

    public void seekForward(int milliseconds) {
        mServiceHandler.seek(ServiceHandler.SEEK_FORWARD, milliseconds);
    }

    /**
     * For example, at 30000 ms, seekForward(10000) seeks to 40000.
     */
    private void _seekForward(int milliseconds) {
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null)
                _mediaPlayer.seekTo(getCurrentPosition() + milliseconds);
        }
    }

    public void seekTo(int milliseconds) {
        mServiceHandler.seek(ServiceHandler.SEEK_TO, milliseconds);
    }

    private void _seekTo(int milliseconds) {
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null)
                _mediaPlayer.seekTo(milliseconds);
        }
    }

    public void resetLesson() {
        mServiceHandler.sendEmptyMessage(ServiceHandler.RESET);
    }

    /**
     * Without a player only the cached position is zeroed, and _prepareLesson then skips its seek,
     * so the next prepare starts at the beginning.
     */
    private void _resetLesson() {
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null)
                _mediaPlayer.seekTo(0);
            else if (_currentLesson != null)
                _currentLesson.CurrentPosition = 0;
        }
    }

    public void stopPlayback() {
        LOGGER.trace("stopPlayback");
        mServiceHandler.sendEmptyMessage(ServiceHandler.STOP);
    }

    @SuppressLint("NewApi")
    private void _stopPlayback() throws Exception {
        LOGGER.trace("_stopPlayback");
        synchronized (_mediaPlayerLock) {
            // A stopped player has to be prepared again before start can play it.
            if (_mediaPlayer != null) {
                _mediaPlayer.stop();
                _mediaPlayer.prepare();
            }
            abandonAudioFocus();
            if (_currentLessonSession != null)
                _currentLessonSession.pause();
        }

    }

    public void pausePlayback() {
        LOGGER.trace("pausePlayback");
        mServiceHandler.sendEmptyMessage(ServiceHandler.PAUSE);
    }

    @SuppressLint("NewApi")
    private void _pausePlayback() {
        LOGGER.trace("_pausePlayback");
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null)
                _mediaPlayer.pause();
            abandonAudioFocus();
            if (_currentLessonSession != null)
                _currentLessonSession.pause();
        }
    }

    public void startPlayback() {
        LOGGER.trace("startPlayback");
        mServiceHandler.sendEmptyMessage(ServiceHandler.START);
    }

    /**
     * The short-circuit prepares a player only when none exists. Playback starts only if focus is
     * granted; otherwise nothing is played and no session is created.
     */
    private void _startPlayback() throws Exception {
        LOGGER.trace("_startPlayback");
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null || _prepareLesson()) {
                if (requestAudioFocus()) {
                    // A new session starts from the lesson's cached position, for example 120000
                    // ms if playback last stopped there.
                    if (_currentLessonSession == null)
                        _currentLessonSession = new LessonSessionRecorder(_currentLesson.CurrentPosition);
                    _mediaPlayer.start();
                }
            }
        }
    }

    public void loadLastPlayingLesson() {
        LOGGER.trace("loadLastPlayingLesson");
        mServiceHandler.sendEmptyMessage(ServiceHandler.LOAD_LAST_PLAYING);
    }

    /**
     * When Settings hold a lesson file id, selects it without auto-play, so the lesson is ready
     * but silent after the service is created.
     */
    private void _loadLastPlayingLesson() throws Exception {
        LOGGER.trace("_loadLastPlayingLesson");
        Settings s = new Settings(this);
        String currentLessonFileId = s.getCurrentLesson();
        if (!currentLessonFileId.equals(""))
            _selectLesson(currentLessonFileId, false);
    }

    public void selectLesson(String mediaFileId, boolean autoPlay) {
        LOGGER.trace("selectLesson");
        mServiceHandler.selectLesson(mediaFileId, autoPlay);
    }

    /**
     * Selecting a different id (or the first selection) first cleans up the old player, which
     * saves its position and session and clears _currentLesson. The new lesson is then loaded by
     * file id and its id is saved to Settings, even when the id is null. Reselecting the same id
     * keeps the existing player.
     */
    private void _selectLesson(String mediaFileId, boolean autoPlay) throws Exception {
        LOGGER.trace("_selectLesson");
        LOGGER.trace("_currentLesson={}", _currentLesson);
        LOGGER.trace("mediaFileId={}", mediaFileId);

        if (_currentLesson == null || !_currentLesson.MediaFileId.equals(mediaFileId)) {
            cleanupPlayer();
            if (mediaFileId != null) {
                SimpleDataLayer dataLayer = new SimpleDataLayer(this);
                _currentLesson = dataLayer.getLessonForPlaybackByFileId(mediaFileId);
            }
            //Remember the selected lesson in settings
            Settings s = new Settings(this);
            s.saveCurrentLesson(mediaFileId);
        }
        //If the lesson is already prepared (and is for the same lesson)
        //just start playing
        if (_currentLesson == null || _mediaPlayer != null
                || !_currentLesson.getIsValidForPlayback() || _prepareLesson()) {
            if (_currentLesson != null && autoPlay && !getIsPlaying()) {
                _startPlayback();
            }
        }
    }

    /**
     * Returns true when a player already exists or one was just prepared. Returns false, and sends
     * the user a message, when there is no storage, no file name, no file on disk, or preparing
     * throws. With no lesson it returns false silently.
     */
    private boolean _prepareLesson() throws Exception {
        // Prepare for some media playback. Being prepared does not mean 'auto play'.
        //When _mediaPlayer is null, allow the lesson to be prepared

        boolean prepareSuccessful = false;

        if (_currentLesson != null) {
            if (!SystemHelper.isStorageAvailable()) {
                notifyMessage(getString(R.string.message_no_storage));
            } else if (_currentLesson.getFileName() == null) {
                LOGGER.warn("_currentLesson.FileName is null for lesson '{}'", _currentLesson.MediaFileId);
                notifyMessage(getString(R.string.message_playback_nolocalfile));
            } else {
                String fileName = _currentLesson.getFile(this).getAbsolutePath();
                if (!_currentLesson.getFile(this).exists()) {
                    LOGGER.warn("Could not find file '{}'", fileName);
                    notifyMessage(getString(R.string.message_playback_couldnotfindfile) + fileName);
                    // Starts LessonManagementService with the delete intent for this lesson's id,
                    // then cleans up, which clears _currentLesson, so later steps see no lesson.
                    startService(LessonManagementService.getLessonDeleteIntent(this, _currentLesson.MediaFileId));
                    notifyStateChanged();
                    cleanupPlayer();
                } else if (_mediaPlayer == null) {

                    try {
                        LOGGER.info("Preparing file: '{}'", fileName);
                        _mediaPlayer = new MediaPlayer();

                        //Wire up events
                        _mediaPlayer.setOnCompletionListener(this);
                        _mediaPlayer.setOnErrorListener(this);

                        //Load data
                        _mediaPlayer.setDataSource(fileName);
                        // Synchronous prepare, acceptable here because it runs on the handler
                        // thread rather than the main thread.
                        _mediaPlayer.prepare();

                        // Resumes a lesson partly played earlier; a position of 0 needs no seek.
                        if (_currentLesson.CurrentPosition > 0)
                            _mediaPlayer.seekTo(_currentLesson.CurrentPosition);

                        LOGGER.trace("Prepare complete");

                        prepareSuccessful = true;
                    } catch (Exception ex) {
                        LOGGER.error("Exception preparing media file:", ex);
                        // Drops the half-built player so _mediaPlayer stays null and a later start
                        // tries a fresh prepare.
                        releasePlayer();
                        _currentLessonSession = null;
                        notifyMessage(getString(R.string.message_playback_problem_with_lesson));
                    }
                } else {
                    prepareSuccessful = true;
                }
            }
        }
        return prepareSuccessful;
    }

    @SuppressLint("NewApi")
    private boolean requestAudioFocus() {
        LOGGER.trace("requestAudioFocus");
        boolean hasAudioFocus = true;

        // Where the AudioManager is not supported, focus counts as granted and playback proceeds.
        if (SystemHelper.isAudioManagerSupported()) {

            if (_audioManager == null) {
                _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                _audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(final int focusChange) {
                        // Handled on the service's thread, in turn with the commands that read
                        // and change the current lesson.
                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PlaybackService.this.onAudioFocusChange(focusChange);
                            }
                        });
                    }
                };
            }

            //Request audio focus for playback
            int result = _audioManager.requestAudioFocus(_audioFocusChangeListener,
                    //Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    //Request permanent focus
                    AudioManager.AUDIOFOCUS_GAIN);
            LOGGER.info("requestAudioFocus result: {}", result);

            // Only AUDIOFOCUS_REQUEST_GRANTED counts; a failed request leaves the service out of
            // the foreground and playback does not start.
            hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            LOGGER.info("hasAudioFocus: {}", hasAudioFocus);
        }

        if(hasAudioFocus) {
            //Foreground, because music playing
            startForeground();
            if (_audioEventsBroadcastReceiver == null) {
                _audioEventsBroadcastReceiver = new AudioBroadcastReceiver();
                IntentFilter commandFilter = new IntentFilter();

                // Handle disconnect of ear phones
                commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                // ACTION_HEADSET_PLUG is sticky, so registering delivers the current state at
                // once; the receiver ignores that first delivery via isInitialStickyBroadcast.
                registerReceiver(_audioEventsBroadcastReceiver, commandFilter);
            }
        }

        return hasAudioFocus;
    }

    @SuppressLint("NewApi")
    private boolean abandonAudioFocus() {
        LOGGER.trace("abandonAudioFocus");

        if (_audioManager != null) {
            _audioManager.abandonAudioFocus(_audioFocusChangeListener);
            _audioManager = null;
            _audioFocusChangeListener = null;
        }
        if (_audioEventsBroadcastReceiver != null) {
            unregisterReceiver(_audioEventsBroadcastReceiver);
            _audioEventsBroadcastReceiver = null;
        }
        stopForeground(true);		//true will remove the notification
        return true;
    }

    @Override
    public void onDestroy() {
        LOGGER.info("onDestroy");
        // The player must be cleaned up while the lesson is still set, so the position and session
        // are saved before the lesson is cleared and the looper quits. Messages still queued are
        // not run.
        cleanupPlayer();
        _currentLesson = null;
        abandonAudioFocus();
        mServiceLooper.quit();
        super.onDestroy();
    }

    private void cleanupPlayer() {
        cleanupPlayer(false);
    }

    private void cleanupPlayerAfterError() {
        cleanupPlayer(true);
    }

    /**
     * With isError the player is not queried or stopped, because it is in an error state, and the
     * lesson's cached position is saved instead. _currentLesson is cleared even when there was no
     * player.
     */
    private void cleanupPlayer(boolean isError) {
        LOGGER.trace("cleanupPlayer. _mediaPlayer={}", _mediaPlayer);
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null) {
                if (!isError) {
                    // Captured before stop so the saved position is where listening ended.
                    _currentLesson.CurrentPosition = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.stop();
                }

                abandonAudioFocus();
                releasePlayer();
                LOGGER.info("FileIdentifier:{}", _currentLesson.MediaFileId);
                setAndSaveCurrentPosition(_currentLesson.CurrentPosition);
                completeLessonSession(_currentLesson.CurrentPosition);
            }
            _currentLesson = null;
        }
    }

    /**
     * After release the MediaPlayer cannot be used again; setting null makes the next start
     * prepare a new one.
     */
    private void releasePlayer() {
        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
        }
    }

    /**
     * Runs on the caller's thread, not the handler. It saves the session only when a player exists
     * and is paused or stopped; while playing, the session keeps recording.
     */
    public void onClientDisconnect() {
        //This is called by the attached activity - whereas service can continue playing in the background

        //Save history to DB if playback activity closed
        if (_currentLessonSession != null && _mediaPlayer != null && !getIsPlaying()) {
            completeLessonSession(_currentLesson.CurrentPosition);
        }
    }

    private void setAndSaveCurrentPosition(int currentPosition) {
        _currentLesson.CurrentPosition = currentPosition;
        CrudOperations dataLayer = new CrudOperations(this);
        // Persists the resume position against the lesson's file id.
        dataLayer.saveMediaFile(_currentLesson.MediaFileId, _currentLesson.CurrentPosition);
    }

    /**
     * Finishes the recorder at the given position, stores its start, duration, pause count and
     * start/end positions in seconds, and clears it so the next start records a new session.
     */
    private void completeLessonSession(int finishPosition) {
        if (_currentLessonSession != null) {
            _currentLessonSession.finish(finishPosition);
            CrudOperations dataLayer = new CrudOperations(this);
            dataLayer.saveLessonSession(
                    _currentLesson.MediaFileId
                    , _currentLessonSession.getStart()
                    , _currentLessonSession.getDurationInSeconds()
                    , _currentLessonSession.getPauseCount()
                    , _currentLessonSession.getLessonStartPositionInSeconds()
                    , _currentLessonSession.getLessonEndPositionInSeconds()
            );
            _currentLessonSession = null;
        }
    }

    /**
     * Runs on the handler thread via the runnable posted from the focus listener. A permanent loss
     * releases the player and lesson; a transient loss pauses; ducking or a transient gain lowers
     * the volume.
     */
    public void onAudioFocusChange(int focusChange) {
        LOGGER.info("onAudioFocusChange: {}", focusChange);
        try {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // restore full volume
                    setVolumeByPercent(99);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time. Stop playback and abandon audio focus.
                    cleanupPlayer();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    _pausePlayback();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Grouped with ducking, so a transient gain also sets the volume to 50%.
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    // Keep playing at an attenuated level
                    setVolumeByPercent(50);
                    break;
            }

            // Notifies the listener even for focus codes not handled above.
            if (_onStateChangedListener != null)
                _onStateChangedListener.onStateChanged();
        } catch (Exception ex) {
            LOGGER.error("Exception handling audio focus change", ex);
            SystemHelper.handleException(ex);
        }
    }

    /**
     * Maps a percentage to a MediaPlayer volume as 1 - ln(100 - p) / ln(100). For p = 99 that is 1
     * - ln(1)/ln(100) = 1.0; for p = 50 it is 1 - 3.912/4.605 ≈ 0.15.
     */
    private void setVolumeByPercent(int newVolumeRequired) {
        LOGGER.debug("setVolumeByPercent:" + newVolumeRequired);

        synchronized (_mediaPlayerLock) {
            if (_mediaPlayer != null) {
                final int maxVolume = 100;
                //Logarithmic scale, so the requested percentage sounds linear
                float newVolumeToSet = (float) (1 - (Math.log(maxVolume - newVolumeRequired) / Math.log(maxVolume)));
                _mediaPlayer.setVolume(newVolumeToSet, newVolumeToSet);
            }
        }
    }

    /**
     * The notification opens ViewLessonActivity. FLAG_UPDATE_CURRENT with request code 0 replaces
     * the extras of any earlier pending intent for the same intent.
     */
    private void startForeground() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentTitle(getText(R.string.service_playback_notificationTitle));
        builder.setContentText(_currentLesson.getLessonDisplayDetails());

        Intent launchIntent = ViewLessonActivity.getLaunchIntentForNotification(this, null);
        builder.setContentIntent(
                PendingIntent.getActivity(
                        this
                        , 0			//requestCode
                        , launchIntent //intent
                        , PendingIntent.FLAG_UPDATE_CURRENT
                )
        );

        Notification notification = builder.build();
        startForeground(ONGOING_NOTIFICATION, notification);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOGGER.error("MediaPlayer onError. What:{},Extra{}", what, extra);
        try {
            cleanupPlayerAfterError();
            if (_onStateChangedListener != null)
                _onStateChangedListener.onError("Media player Error:" + what + ":" + extra);
            stopSelfIfNothingConnected();
        } catch (Exception ex) {
            LOGGER.error("Unexpected error in onError", ex);
            SystemHelper.handleException(ex);
        }
        return true;
    }

    /**
     * Releases focus, closes the session at the full duration, tells other components the lesson
     * changed, and rewinds the saved position to 0 so the next play starts over.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LOGGER.info("_mediaPlayer.onCompletion");

        try {
            abandonAudioFocus();
            //Current position might be 0 at this point, so manually set back to end
            completeLessonSession(getDuration());

            //Send update message out in case UI needs to update
            Definition.ActionLessonIntent.broadcastLessonUpdated(this, _currentLesson.MediaFileId);
            //Reset to start
            setAndSaveCurrentPosition(0);
            // Queued through the handler, so the seek runs after this callback returns.
            seekTo(0);

            if (_onStateChangedListener != null)
                _onStateChangedListener.onStateChanged();

            // An unbound service stops after finishing; a bound one stays for its clients.
            stopSelfIfNothingConnected();
        } catch (Exception ex) {
            LOGGER.error("Unexpected error in onCompletion", ex);
            SystemHelper.handleException(ex);
        }
    }

    private void stopSelfIfNothingConnected() {
        if (!_hasClients) stopSelf();
    }

    private void notifyStateChanged() {
        if (_onStateChangedListener != null)
            _onStateChangedListener.onStateChanged();
    }

    /**
     * A bound client gets the message directly; without a listener it goes out as a broadcast.
     */
    private void notifyMessage(String message) {
        if (_onStateChangedListener != null)
            _onStateChangedListener.onError(message);
        else
            Definition.broadcastUserFeedbackMessage(this, message);
    }

    @SuppressWarnings("unused")
    private void notifyException(Exception ex) {
        ex.printStackTrace();
        if (_onStateChangedListener != null)
            _onStateChangedListener.onError(ex);
        else
            Definition.broadcastException(this, ex);
    }

    /**
     * onStateChanged follows every handled command; the onError overloads carry user-facing
     * messages or exceptions.
     */
    public interface IPlaybackServiceStateChanged {
        void onStateChanged();

        void onError(String message);

        void onError(Exception ex);
    }

    // Handler that receives messages from the thread
    private static class ServiceHandler extends Handler {

        /**
         * Message codes for the what field; only their distinctness matters.
         */
        public static final int STOP = 2;
        public static final int START = 1;
        public static final int SELECT_LESSON = 3;
        public static final int LOAD_LAST_PLAYING = 4;
        public static final int SEEK_BACK = 5;
        public static final int SEEK_FORWARD = 6;
        public static final int SEEK_TO = 7;
        public static final int RESET = 8;
        public static final int PAUSE = 9;

        /**
         * Weak, so a queued message does not keep a destroyed service alive; handleMessage skips
         * work once it has been collected.
         */
        private WeakReference<PlaybackService> _serviceReference;

        public ServiceHandler(PlaybackService service, Looper looper) {
            super(looper);
            //Constructed with weak references to avoid a memory leak
            _serviceReference = new WeakReference<>(service);
        }

        /**
         * Dispatches a message to the underscore method on the handler thread. The listener is
         * notified afterward, including for unknown codes. Exceptions are logged and passed to
         * SystemHelper so the thread keeps serving later messages.
         */
        @Override
        public void handleMessage(Message msg) {
            LOGGER.trace("HandleMessage:{}", msg.what);
            PlaybackService service = _serviceReference.get();
            if (service == null) {
                LOGGER.warn("PlaybackService has gone away. Nothing returned by WeakReference");
            } else {
                try {
                    switch (msg.what) {
                        case START:
                            service._startPlayback();
                            break;
                        case STOP:
                            service._stopPlayback();
                            break;
                        case SELECT_LESSON:
                            // arg1 is 1 only when auto-play was requested; an obtained message
                            // starts with arg1 set to 0.
                            boolean autoPlayRequested = (msg.arg1 == 1);
                            service._selectLesson((String) msg.obj, autoPlayRequested);
                            break;
                        case LOAD_LAST_PLAYING:
                            service._loadLastPlayingLesson();
                            break;
                        case SEEK_BACK:
                            service._seekBack(msg.arg1);
                            break;
                        case SEEK_FORWARD:
                            service._seekForward(msg.arg1);
                            break;
                        case SEEK_TO:
                            service._seekTo(msg.arg1);
                            break;
                        case RESET:
                            service._resetLesson();
                            break;
                        case PAUSE:
                            service._pausePlayback();
                            break;
                    }
                    if (service._onStateChangedListener != null)
                        service._onStateChangedListener.onStateChanged();

                } catch (Exception ex) {
                    //TODO: How to provide feedback to the user here AND correctly shutdown the service?
                    LOGGER.error("Unhandled exception in PlaybackService", ex);
                    SystemHelper.handleException(ex);
                }
            }
        }

        /**
         * Carries the seek kind in what and the milliseconds in arg1. obtainMessage reuses a
         * pooled Message already targeted at this handler.
         */
        public void seek(int what, int milliseconds) {
            Message msg = obtainMessage();
            msg.what = what;
            msg.arg1 = milliseconds;
            sendMessage(msg);
        }

        public void selectLesson(String mediaFileId, boolean autoPlay) {
            //delegates down to _selectLesson
            Message msg = obtainMessage();
            msg.what = SELECT_LESSON;
            msg.obj = mediaFileId;
            // Left at 0 for no auto-play.
            if (autoPlay) msg.arg1 = 1;
            sendMessage(msg);
        }
    }

    /**
     * Pauses playback when the earphones are unplugged
     */
    private class AudioBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread. It acts only on a live headset unplug (state 0) during
         * playback.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LOGGER.info("AudioBroadcastReceiver action: {}", intent.getAction());

            try {
                if (getIsPlaying() && !isInitialStickyBroadcast()
                        && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    //handle the event when earphones are plugged in or out
                    //based on the "state" property
                    int headphoneState = intent.getExtras().getInt("state");
                    LOGGER.info("headphone state:{}", headphoneState);
                    if (headphoneState == 0) {
                        LOGGER.info("headphones removed!");
                        // Posted to the handler thread, where the focus callback runs too.
                        pausePlayback();
                        // Called at once, before the queued pause has run; the handler notifies
                        // again after pausing.
                        if (_onStateChangedListener != null)
                            _onStateChangedListener.onStateChanged();
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("Unexpected error in AudioBroadcastReceiver.onReceive", ex);
                SystemHelper.handleException(ex);
            }
        }
    }

    /**
     * Local binder returned by onBind. In-process clients call getService and then use the public
     * methods directly.
     */
    public class Control extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }
}
