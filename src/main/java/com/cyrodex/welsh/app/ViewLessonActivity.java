package com.cyrodex.welsh.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrodex.Settings;
import com.cyrodex.model.LessonForPlayback;
import com.cyrodex.service.PlaybackServiceConnection;
import com.cyrodex.welsh.app1.R;

/**
 * The player screen for one lesson file; with no file id it shows the current lesson.
 */
public class ViewLessonActivity extends BaseActionBarActivity implements
        PlaybackServiceConnection.IPlaybackListener, PlaybackServiceConnection.IProgressListener {

    private static final String EXTRA_MEDIA_FILE_ID = "mediaFileId";
    private static final int SEEK_SECONDS = 10;

    private PlaybackServiceConnection _playbackServiceConnection;
    private TextView _textLessonDetails;
    private TextView _textPosition;
    private SeekBar _seekBar;
    private ImageButton _buttonPlayPause;
    private boolean _isSeeking = false;

    public static Intent getLaunchIntent(Context context, String mediaFileId) {
        Intent intent = new Intent(context, ViewLessonActivity.class);
        intent.putExtra(EXTRA_MEDIA_FILE_ID, mediaFileId);
        return intent;
    }

    /**
     * Started from the playing notification, outside any activity, so it needs a task of its own.
     */
    public static Intent getLaunchIntentForNotification(Context context, String mediaFileId) {
        Intent intent = getLaunchIntent(context, mediaFileId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_lesson);

        _textLessonDetails = (TextView) findViewById(R.id.textLessonDetails);
        _textPosition = (TextView) findViewById(R.id.textPosition);
        _seekBar = (SeekBar) findViewById(R.id.seekBarPosition);
        _buttonPlayPause = (ImageButton) findViewById(R.id.buttonPlayPause);

        _buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_playbackServiceConnection.getIsPlaying())
                    _playbackServiceConnection.pause();
                else
                    _playbackServiceConnection.start();
            }
        });
        findViewById(R.id.buttonSeekBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _playbackServiceConnection.seekBackInSeconds(SEEK_SECONDS);
            }
        });
        findViewById(R.id.buttonSeekForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _playbackServiceConnection.seekForwardInSeconds(SEEK_SECONDS);
            }
        });
        findViewById(R.id.buttonRestart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _playbackServiceConnection.resetLesson();
            }
        });
        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                _isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                _isSeeking = false;
                _playbackServiceConnection.seekToInSeconds(seekBar.getProgress());
            }
        });

        _playbackServiceConnection = new PlaybackServiceConnection(this, this, this);
    }

    @Override
    protected void onDestroy() {
        _playbackServiceConnection.endSession();
        unbindService(_playbackServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onConnection() {
        String mediaFileId = getIntent().getStringExtra(EXTRA_MEDIA_FILE_ID);
        if (mediaFileId != null)
            _playbackServiceConnection.selectLesson(mediaFileId, true);
        showState();
    }

    /**
     * Called on the service's thread as well as this one.
     */
    @Override
    public void onStateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showState();
            }
        });
    }

    @Override
    public void onProgress(int currentTime, int duration) {
        _seekBar.setMax(duration);
        if (!_isSeeking)
            _seekBar.setProgress(currentTime);
        _textPosition.setText(formatSeconds(currentTime) + " / " + formatSeconds(duration));
    }

    @Override
    public void onError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ViewLessonActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onError(Exception ex) {
        onError(ex.getMessage());
    }

    private void showState() {
        LessonForPlayback lesson = _playbackServiceConnection.getIsConnected() ? _playbackServiceConnection.getService().getLesson() : null;
        _textLessonDetails.setText(lesson != null ? lesson.getLessonDisplayDetails() : getString(R.string.message_no_current_lesson));

        boolean isPlaying = _playbackServiceConnection.getIsPlaying();
        _buttonPlayPause.setImageResource(isPlaying ? R.drawable.android_pause : R.drawable.android_play);
        onProgress(_playbackServiceConnection.getCurrentPositionInSeconds(), _playbackServiceConnection.getDurationInSeconds());

        if (isPlaying && new Settings(this).getKeepAwakeWhilePlaying())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static String formatSeconds(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
