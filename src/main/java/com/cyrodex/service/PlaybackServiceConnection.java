/*
 * Manages the client side of a bound, started PlaybackService. Once the binding completes, it
 * caches the service, registers itself for the service's state and error callbacks, and forwards
 * them to a single IPlaybackListener. The wrapper methods convert seconds to and from the
 * service's milliseconds, and they do nothing until the first connection has set the service
 * reference. While a progress listener is set and playback is running, a handler polls every 500
 * ms and reports position and duration. Each state change re-arms that polling.
 */
package com.cyrodex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackServiceConnection implements ServiceConnection, PlaybackService.IPlaybackServiceStateChanged {
	private static final Logger _logger = LoggerFactory.getLogger(PlaybackServiceConnection.class);
	/**
	 * This flag goes false on disconnect, but _lessonPlayer keeps the last service reference, so
	 * the wrappers that test only _lessonPlayer still call through to it.
	 */
	private boolean _isConnected = false;
	private PlaybackService _lessonPlayer = null;
	protected IPlaybackListener _onStateChangedListener;
	protected IProgressListener _onProgressListener;
	
    public interface IProgressListener {
        public void onProgress(int currentTime, int duration);
    }
    
    public interface IPlaybackListener {
        public void onStateChanged();
        public void onConnection();
        public void onError(String errorMessage);
        public void onError(Exception ex);
    }  
    
    public PlaybackServiceConnection(Context context, 
    		PlaybackServiceConnection.IPlaybackListener onStateChangedListener,
    		PlaybackServiceConnection.IProgressListener onProgressListener) {
    	// The service is started before it is bound, so it keeps running after the binding is
    	// released. The connection callbacks arrive later and asynchronously.
    	Intent intent = new Intent(context, PlaybackService.class);
    	context.startService(intent);
    	// Bind to our PlaybackService
    	context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        _onStateChangedListener = onStateChangedListener;
        _onProgressListener = onProgressListener;
    }
    
    public PlaybackService getService() { return _lessonPlayer; }
    public boolean getIsConnected() { return _isConnected; }
    
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	    // The cast only holds when the binder is the PlaybackService.Control handed back by an
	    // in-process service.
	    _lessonPlayer = ((PlaybackService.Control) service).getService();
        _isConnected = true;
        _lessonPlayer.registerStateChangedListener(this);
    		
        if (_onStateChangedListener != null)
        	_onStateChangedListener.onConnection();
        // Polling is started only here and after state changes, because the handler reads values
        // from the service that is now set.
        setupPollingForProgress();
	}
	
	/**
	 * The handler is created lazily and reused. With no progress listener, the reference is
	 * dropped; any message already queued then ends its chain because the listener check in
	 * handleMessage fails.
	 */
	private void setupPollingForProgress(){
		if (_onProgressListener != null){
			if (_handlerForPlaybackProgress == null)
				_handlerForPlaybackProgress = new ShowProgressHandler(this);
			_handlerForPlaybackProgress.pollForProgress();
		}
		else if (_handlerForPlaybackProgress != null)
			_handlerForPlaybackProgress = null;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
        _isConnected = false;
        // Only the component class name is logged. Listeners get onStateChanged so they can
        // re-read getIsConnected.
        _logger.warn(name.getClassName());
        if(_onStateChangedListener != null)
        	_onStateChangedListener.onStateChanged();
	}

    public void selectLesson(String lessonId, boolean autoPlay) {
    	if (_lessonPlayer != null) _lessonPlayer.selectLesson(lessonId, autoPlay);
    }
    
    public void start() {
    	if (_lessonPlayer != null) _lessonPlayer.startPlayback();
    }
            
    public void stop() {
    	if (_lessonPlayer != null) _lessonPlayer.stopPlayback();
    }
    
    public void pause() {
        if(_lessonPlayer != null) _lessonPlayer.pausePlayback();
    }
    
    public boolean getIsPlaying() {
    	return (_lessonPlayer != null && _lessonPlayer.getIsPlaying());
    }
    
    public int getCurrentPositionInSeconds(){
    	// Milliseconds are converted with integer division, so 125900 ms becomes 125 s. The result
    	// is 0 before any connection.
    	return (_lessonPlayer != null ? _lessonPlayer.getCurrentPosition() / 1000 : 0);
    }
    
    public int getDurationInSeconds(){
    	return (_lessonPlayer != null ? _lessonPlayer.getDuration() / 1000 : 0);
    }
    
	@Override
	public void onStateChanged() {
    	if (_onStateChangedListener != null) _onStateChangedListener.onStateChanged();
    	// Re-arming here makes progress reports resume when playback starts again after the loop
    	// stopped.
    	setupPollingForProgress();
	}
	
    public void seekBackInSeconds(int seconds) {
    	// For example, 15 seconds becomes 15000 ms. Large inputs overflow int.
    	if (_lessonPlayer != null) _lessonPlayer.seekBack(seconds * 1000);
    }

    public void seekForwardInSeconds(int seconds) {
    	if (_lessonPlayer != null) _lessonPlayer.seekForward(seconds * 1000);
    }
    
    public void seekToInSeconds(int seconds){
    	if (_lessonPlayer != null) _lessonPlayer.seekTo(seconds * 1000);
    }

    public void resetLesson() {
    	if (_lessonPlayer != null) _lessonPlayer.resetLesson();
    }
    
	@Override
	public void onError(Exception ex){
		if (_onStateChangedListener != null) _onStateChangedListener.onError(ex);
	}
	@Override
	public void onError(String message){
		if (_onStateChangedListener != null) _onStateChangedListener.onError(message);
	}
	
	public void setOnStateChangedListener(PlaybackServiceConnection.IPlaybackListener listener){
		_onStateChangedListener = listener;
		// A listener set after connection is pushed an immediate onStateChanged, so it can sync
		// with the current playback state.
		if (_isConnected && _onStateChangedListener != null){
			_lessonPlayer.registerStateChangedListener(this);
			_onStateChangedListener.onStateChanged();
		}
	}
	
	public void setOnProgressListener(PlaybackServiceConnection.IProgressListener listener){
		_onProgressListener = listener;
		if (_onProgressListener != null) setupPollingForProgress();
	}
	
	public void endSession(){
		if (_lessonPlayer != null) _lessonPlayer.onClientDisconnect();
	}
	
	ShowProgressHandler _handlerForPlaybackProgress;
	/**
	 * The weak reference keeps queued delayed messages from holding the connection in memory.
	 */
	private static class ShowProgressHandler extends Handler {
        private final WeakReference<PlaybackServiceConnection> _connection; 
        
        private static final int MSG_SHOW_PROGRESS = 1; 
		public ShowProgressHandler(PlaybackServiceConnection connection){
			// using 'weak' reference to the connection
			_connection = new WeakReference<PlaybackServiceConnection>(connection);
		}

		@Override
		public void handleMessage(Message msg) {
		    PlaybackServiceConnection conn = _connection.get();
		    if (conn == null){
		    	_logger.debug("WeakReference to PlaybackServiceConnection returned null, quitting");
		    	return;
		    }
			switch (msg.what) {  
				case MSG_SHOW_PROGRESS:  
					// poll for the player to let us know what the progress is...		
					if ( conn.getIsConnected() && 
							conn.getService() != null && conn._onProgressListener != null &&
							conn.getIsPlaying()){
						int currentPosition = conn.getCurrentPositionInSeconds(); 
						int duration = conn.getDurationInSeconds();
						if (conn._onProgressListener != null){
							conn._onProgressListener.onProgress(currentPosition, duration);
						}
						pollForProgress();
					}	
			}  
		}
		public void pollForProgress() {  
			Message msg = this.obtainMessage(MSG_SHOW_PROGRESS);  
			// 500 ms between polls gives two progress reports per second.
			sendMessageDelayed(msg, 500);
		}  
	}
}
