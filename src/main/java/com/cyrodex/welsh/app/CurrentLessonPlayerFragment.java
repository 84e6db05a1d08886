/*
 * Shows the lesson held by the playback service with a play/pause button, and keeps both in step
 * with the service's state. The connection is created in onCreate and unbound in onDestroy.
 * Between onResume and onPause the fragment is the connection's state listener, and each state
 * change is moved to the UI thread before setupPlayControls rereads the service. setupPlayControls
 * finds its views through the activity, so it needs this fragment's layout attached.
 */
package com.cyrodex.welsh.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrodex.model.LessonForPlayback;
import com.cyrodex.service.PlaybackServiceConnection;
import com.cyrodex.welsh.app1.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentLessonPlayerFragment extends Fragment implements PlaybackServiceConnection.IPlaybackListener {

    private PlaybackServiceConnection _playbackServiceConnection;
    private static final Logger _logger = LoggerFactory.getLogger(CurrentLessonPlayerFragment.class);

    public CurrentLessonPlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentLayout = inflater.inflate(R.layout.fragment_current_lesson_playing, container, false);

        ImageButton buttonPlayPause = (ImageButton) fragmentLayout.findViewById(R.id.buttonPLayPause);
        buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles on the connection's current state, then redraws at once instead of
                // waiting for the next state callback.
                if (_playbackServiceConnection.getIsPlaying()) {
                    _playbackServiceConnection.pause();
                } else {
                    _playbackServiceConnection.start();
                }
                setupPlayControls();
            }
        });

        TextView textLesson = (TextView) fragmentLayout.findViewById(R.id.textTemp);
        textLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(ViewLessonActivity.getLaunchIntent(getActivity(),null));
            }
        });

        return fragmentLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _logger.debug("start");
        // One connection per fragment instance; the fragment becomes its listener only in
        // onResume.
        _playbackServiceConnection = new PlaybackServiceConnection(getActivity(), null, null);
    }

    @Override
    public void onStateChanged() {
        // called on a different thread, so make sure we use a UI
        // thread before accessing the Activity

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupPlayControls();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the listener stops state callbacks while the fragment is not in the
        // foreground.
        _playbackServiceConnection.setOnStateChangedListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(_playbackServiceConnection);
        _playbackServiceConnection = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        _playbackServiceConnection.setOnStateChangedListener(this);

        // Calls the state handler directly so the controls match the service as soon as the
        // fragment resumes.
        onStateChanged();
    }

    private void setupPlayControls() {

        ImageButton buttonPlayPause = (ImageButton) this.getActivity().findViewById(R.id.buttonPLayPause);
        LessonForPlayback currentLesson = null;

        // The lesson is read only while connected; otherwise it stays null and the no-lesson
        // branch runs.
        if (_playbackServiceConnection.getIsConnected()) {
            currentLesson = _playbackServiceConnection.getService().getLesson();
        }

        Button text = (Button) this.getActivity().findViewById(R.id.textTemp);

        // With a playable lesson, the text shows its display details and the icon shows what a tap
        // will do: pause while playing, play otherwise. Without one, the button is removed from
        // the layout (GONE) and a fixed message is shown.
        if (currentLesson != null && currentLesson.getIsValidForPlayback()) {

            text.setText(currentLesson.getLessonDisplayDetails());

            buttonPlayPause.setVisibility(View.VISIBLE);
            if (_playbackServiceConnection.getIsPlaying()) {
                buttonPlayPause.setImageResource(R.drawable.android_pause);
            } else {
                buttonPlayPause.setImageResource(R.drawable.android_play);
            }

            buttonPlayPause.setEnabled(true);

        } else {
            text.setText(R.string.message_no_current_lesson);
            buttonPlayPause.setVisibility(View.GONE);
        }


    }

    @Override
    public void onError(Exception ex) {
            // Adds a prefix to the exception message, so a message "timeout" becomes "Error:
            // timeout", and shows it the same way as a string error.
            onError("Error: " + ex.getMessage());
        }

    @Override
    public void onError(String message) {
            //TODO: display an alert to the user

            _logger.debug(message);
            Toast.makeText(CurrentLessonPlayerFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
        }

    @Override
    public void onConnection() {
        setupPlayControls();
    }
}
