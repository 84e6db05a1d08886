package com.cyrodex.welsh.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.EditText;

import com.cyrodex.Host;
import com.cyrodex.Log;
import com.cyrodex.Settings;
import com.cyrodex.model.SimpleDataLayer;
import com.cyrodex.service.LessonManagementService;
import com.cyrodex.welsh.app1.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = Host.start();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        Host.settle();
    }

    private void tap(String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        Host.settle();
    }

    private String summary(String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    private void logIn(String name, String password) {
        tap(Settings.Keys.LOGON_DETAILS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editUserName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** The file attached to the send intent that the last tap started. */
    private File attachment() {
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void logInKeepsTheTokenForTheNextSyncAndSaysWhenRefused() {
        assertEquals(app.getString(R.string.pref_logon_summary_none), summary(Settings.Keys.LOGON_DETAILS));
        logIn("dewi", "wrong");
        assertEquals(app.getString(R.string.message_login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", new Settings(app).getLogonToken());

        Host.serveSite(null);
        logIn("dewi", "cymraeg");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        assertEquals("", new Settings(app).getLogonToken());

        Host.serveSite(Host.SITE_DATA);
        logIn("dewi@example.com", "cymraeg");
        assertEquals("dewi", new Settings(app).getUsername());
        assertEquals(32, new Settings(app).getLogonToken().length());
        assertEquals(app.getString(R.string.pref_logon_summary, "dewi"), summary(Settings.Keys.LOGON_DETAILS));
        assertEquals(1, new SimpleDataLayer(app).listActiveLessonsForCourse("course2", "north-cyen").size());
    }

    @Test
    public void anExpiredLoginIsPromptedOnlyWhenAUserNameIsKept() {
        new Settings(app).saveLogonSettings("", "stale");
        MainActivity launcher = LauncherTest.launch();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_course_sync_completed)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        new Settings(app).saveLogonSettings("dewi", "stale");
        app.startService(LessonManagementService.getLessonDataDownloadIntent(app));
        Host.settle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_course_sync_session_invalid), shadowOf(prompt).getMessage().toString());
        assertEquals("OK", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Help", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void syncNowKeepsAndShowsItsTime() {
        assertEquals(app.getString(R.string.pref_sync_summary_never), summary(Settings.Keys.SYNC_DETAILS));
        tap(Settings.Keys.SYNC_DETAILS);
        Date lastRun = new Settings(app).getLastCourseSyncRunTime();
        assertTrue(Math.abs(System.currentTimeMillis() - lastRun.getTime()) < 60_000);
        assertEquals(app.getString(R.string.pref_sync_summary, DateFormat.getDateFormat(app).format(lastRun) + " "
                + DateFormat.getTimeFormat(app).format(lastRun)), summary(Settings.Keys.SYNC_DETAILS));
    }

    @Test
    public void supportToolsLogInDetailAndSendCopies() throws Exception {
        tap(Settings.Keys.SUPPORT_LOG_SEND);
        assertEquals(app.getString(R.string.message_no_log), ShadowToast.getTextOfLatestToast());

        tap(Settings.Keys.SUPPORT_LOG_DETAILED);
        assertTrue(Log.getIsDetailedLoggingEnabled());
        long size = Log.getDetailedLogFileSize();
        LoggerFactory.getLogger(SettingsTest.class).debug("a detailed line");
        assertTrue(Log.getDetailedLogFileSize() > size);
        tap(Settings.Keys.SYNC_DETAILS);
        controller.pause().resume();
        assertEquals(app.getString(R.string.pref_detailed_logging_summary, Log.getDetailedLogFileSize()), summary(Settings.Keys.SUPPORT_LOG_DETAILED));

        tap(Settings.Keys.SUPPORT_LOG_SEND);
        assertTrue(Files.readString(attachment().toPath()).contains("a detailed line"));

        tap(Settings.Keys.SUPPORT_EXPORT_DATABASE);
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(attachment().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(4, DatabaseUtils.queryNumEntries(copy, "course"));
        copy.close();

        tap(Settings.Keys.SUPPORT_LOG_DETAILED);
        assertFalse(Log.getIsDetailedLoggingEnabled());
        assertFalse(new File(app.getFilesDir(), "_logback.xml").exists());
        assertFalse(new File(app.getFilesDir(), "ssiw.log").exists());
    }
}
