package com.cyrodex.welsh.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrodex.Host;
import com.cyrodex.Settings;
import com.cyrodex.SystemHelper;
import com.cyrodex.data.SqlDatabaseHelper;
import com.cyrodex.model.SimpleDataLayer;
import com.cyrodex.service.PlaybackService;
import com.cyrodex.welsh.app1.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String DETAILS = "Lesson 1 - Course 1 (North)";
    private Application app;
    private ActivityController<MainActivity> launcher;
    private ActivityController<ViewLessonActivity> player;

    @Before
    public void setUp() {
        app = Host.start();
        launch();
        tapLesson();
    }

    private void launch() {
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
    }

    /** Taps the first lesson: downloads it, or opens the player once it is downloaded. */
    private void tapLesson() {
        ListView list = (ListView) launcher.get().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Host.settle();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        if (intent != null) open(intent);
    }

    private void open(Intent intent) {
        launcher.pause().stop();
        player = Robolectric.buildActivity(ViewLessonActivity.class, intent).setup();
        Host.settle();
    }

    private void close() {
        player.pause().stop().destroy();
        launcher.restart().resume();
        Host.settle();
    }

    private void click(int id) {
        player.get().findViewById(id).performClick();
        Host.settle();
    }

    private String shown(int id) {
        return ((TextView) player.get().findViewById(id)).getText().toString();
    }

    private static int drawable(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private int[] lastSession() {
        try (Cursor c = SqlDatabaseHelper.getWriteableDatabase(app).rawQuery("select sPositionStart, sPositionEnd, sPauseCount, count(*) from session order by sId desc", null)) {
            c.moveToFirst();
            return new int[] {c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)};
        }
    }

    @Test
    public void aTappedLessonPlaysWithItsNotificationAndShowsInTheBottomPlayer() {
        tapLesson();
        PlaybackService service = Host.service(PlaybackService.class);
        assertTrue(service.getIsPlaying());
        assertEquals(DETAILS, shown(R.id.textLessonDetails));
        assertEquals(R.drawable.android_pause, drawable((ImageButton) player.get().findViewById(R.id.buttonPlayPause)));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(DETAILS, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent fromNotification = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ViewLessonActivity.class.getName(), fromNotification.getComponent().getClassName());

        Host.pass(5000);
        assertEquals("0:05 / 1:00", shown(R.id.textPosition));
        assertEquals(5, ((SeekBar) player.get().findViewById(R.id.seekBarPosition)).getProgress());

        close();
        assertEquals(DETAILS, ((TextView) launcher.get().findViewById(R.id.textTemp)).getText().toString());
        ImageButton bottomPlayPause = (ImageButton) launcher.get().findViewById(R.id.buttonPLayPause);
        assertEquals(R.drawable.android_pause, drawable(bottomPlayPause));
        bottomPlayPause.performClick();
        Host.settle();
        assertFalse(service.getIsPlaying());
        assertEquals(R.drawable.android_play, drawable(bottomPlayPause));
    }

    @Test
    public void seekingMovesThePosition() {
        tapLesson();
        Host.pass(20000);
        click(R.id.buttonSeekForward);
        assertEquals("0:30 / 1:00", shown(R.id.textPosition));
        click(R.id.buttonSeekBack);
        assertEquals("0:20 / 1:00", shown(R.id.textPosition));
        SeekBar seekBar = (SeekBar) player.get().findViewById(R.id.seekBarPosition);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(45);
        drag.onStopTrackingTouch(seekBar);
        Host.settle();
        assertEquals("0:45 / 1:00", shown(R.id.textPosition));
        click(R.id.buttonRestart);
        assertEquals("0:00 / 1:00", shown(R.id.textPosition));
    }

    @Test
    public void pausedSessionIsRecordedAndTheLessonGoesOnFromItsPlace() {
        tapLesson();
        Host.pass(10000);
        click(R.id.buttonPlayPause);
        assertEquals(R.drawable.android_play, drawable((ImageButton) player.get().findViewById(R.id.buttonPlayPause)));
        close();
        assertArrayEquals(new int[] {0, 10, 1, 1}, lastSession());
        assertEquals("Lesson 1", new SimpleDataLayer(app).listLessonSessionDetails().get(0).LessonTitle);

        tapLesson();
        assertEquals("0:10 / 1:00", shown(R.id.textPosition));
        click(R.id.buttonPlayPause);
        close();
        launcher.pause().stop().destroy();
        Host.settle();
        assertNull(Host.service(PlaybackService.class));

        Host.start();
        launch();
        assertEquals(DETAILS, ((TextView) launcher.get().findViewById(R.id.textTemp)).getText().toString());
        assertEquals(R.drawable.android_play, drawable((ImageButton) launcher.get().findViewById(R.id.buttonPLayPause)));
        tapLesson();
        assertEquals("0:10 / 1:00", shown(R.id.textPosition));
    }

    @Test
    public void aStoppedLessonPlaysAgain() {
        tapLesson();
        PlaybackService service = Host.service(PlaybackService.class);
        service.stopPlayback();
        Host.settle();
        assertFalse(service.getIsPlaying());
        click(R.id.buttonPlayPause);
        assertTrue(service.getIsPlaying());
    }

    @Test
    public void playingToTheEndRecordsTheWholeLessonAndRewinds() {
        tapLesson();
        Host.pass(61000);
        assertFalse(Host.service(PlaybackService.class).getIsPlaying());
        assertEquals(60, lastSession()[1]);
        assertEquals("0:00 / 1:00", shown(R.id.textPosition));
    }

    @Test
    public void aLessonWhoseFileIsGoneIsResetAndTheUserTold() {
        File file = new File(SystemHelper.getMp3FileDirectory(app), "c1l1-north.mp3");
        assertTrue(file.delete());
        tapLesson();
        assertEquals("Could not find the lesson file: " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        close();
        assertEquals("Lesson 1||", LauncherTest.rows(launcher.get()).get(0));
        assertEquals(R.drawable.android_cloud, LauncherTest.icon(launcher.get(), 0));
        assertEquals("", new Settings(app).getCurrentLesson());
    }

    private static void toggleKeepAwake() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findPreference(Settings.Keys.PLAYBACK_KEEP_AWAKE).performClick(settings.getPreferenceScreen());
    }

    @Test
    public void keepAwakeKeepsTheScreenOnOnlyWhilePlaying() {
        toggleKeepAwake();
        tapLesson();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, player.get().getWindow().getAttributes().flags & keepOn);
        click(R.id.buttonPlayPause);
        assertEquals(0, player.get().getWindow().getAttributes().flags & keepOn);

        toggleKeepAwake();
        click(R.id.buttonPlayPause);
        assertTrue(Host.service(PlaybackService.class).getIsPlaying());
        assertEquals(0, player.get().getWindow().getAttributes().flags & keepOn);
    }
}
