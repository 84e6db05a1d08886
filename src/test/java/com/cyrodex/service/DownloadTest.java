/*
 * Tests lesson downloads by tapping rows of the launcher's list, then reading back each row's text
 * and icon, the uris the DownloadManager shadow fetched and the files written. Host's shadow
 * controls are the levers: hold keeps requests pending, failNextWithReason and disable force
 * failures, and setNetwork or networkChanged switch the connection. Each test starts from
 * Host.start and a freshly launched MainActivity, so no download, service or queued request
 * carries over between tests.
 */
package com.cyrodex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.cyrodex.Host;
import com.cyrodex.Host.DownloadManagerShadow;
import com.cyrodex.Settings;
import com.cyrodex.SystemHelper;
import com.cyrodex.broadcast.NetworkChangeReceiver;
import com.cyrodex.welsh.app.LauncherTest;
import com.cyrodex.welsh.app.MainActivity;
import com.cyrodex.welsh.app.SettingsActivity;
import com.cyrodex.welsh.app.ViewLessonActivity;
import com.cyrodex.welsh.app1.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Each is what states() leaves of a row, from its first bar on; NONE is a row with nothing
     * between or after the bars.
     */
    private static final String NONE = "||", REQUESTED = "|Download requested|", DOWNLOADING = "|Downloading…|";
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = Host.start();
        activity = LauncherTest.launch();
    }

    /**
     * Builds the row's view from the adapter and clicks it as a user would, then settles so any
     * service start or download the tap causes has already run before the caller asserts.
     */
    private void tap(int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.settle();
    }

    /** Each row's status and info, without its title. */
    private List<String> states() {
        return LauncherTest.rows(activity).stream().map(row -> row.substring(row.indexOf('|'))).toList();
    }

    private int icon(int position) {
        return LauncherTest.icon(activity, position);
    }

    /**
     * The uri the DownloadManager shadow records in fetched() for a file under the course site's
     * audio folder.
     */
    private static Uri audio(String path) {
        return Uri.parse("http://localhost:18461/audio/" + path);
    }

    /**
     * The app enables and disables this receiver itself; Host.networkChanged only delivers the
     * broadcast while it is enabled.
     */
    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NetworkChangeReceiver.class));
    }

    @Test
    public void tappedLessonsDownloadOneAfterTheOtherAndThenOpenThePlayer() throws Exception {
        // While held, enqueued requests stay pending, so both taps can be seen mid-flight: row 0
        // is already downloading while row 1 only waits as requested.
        DownloadManagerShadow.hold(true);
        tap(0);
        tap(1);
        assertEquals(List.of(DOWNLOADING, REQUESTED, NONE, NONE), states());
        assertEquals(R.drawable.android_download, icon(0));
        assertEquals(R.drawable.android_add_to_queue, icon(1));
        assertEquals(R.drawable.android_cloud, icon(2));

        // Each settle pass runs at most one pending download, and settle keeps looping until three
        // passes in a row are quiet, so both files arrive, in the order they were tapped.
        DownloadManagerShadow.hold(false);
        Host.settle();
        assertEquals(List.of(audio("course1/lesson1-north.mp3"), audio("course1/lesson2-north.mp3")), DownloadManagerShadow.fetched());
        assertEquals(List.of(NONE, NONE, NONE, NONE), states());
        assertEquals(R.drawable.lesson_select, icon(0));
        File mp3 = SystemHelper.getMp3FileDirectory(app);
        // The stub site's audio files hold their own path as text, so the content shows which uri
        // went into which lesson file.
        assertEquals("ID3 course1/lesson1-north\n", Files.readString(new File(mp3, "c1l1-north.mp3").toPath()));
        assertEquals("ID3 course1/lesson2-north\n", Files.readString(new File(mp3, "c1l2-north.mp3").toPath()));

        tap(0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        // Extras are compared as strings because Intent and Bundle do not compare by content.
        assertEquals(ViewLessonActivity.getLaunchIntent(app, "c1l1-north").getExtras().toString(), player.getExtras().toString());
    }

    @Test
    public void tappingARequestedOrRunningDownloadCancelsIt() {
        DownloadManagerShadow.hold(true);
        tap(0);
        tap(1);
        // A second tap on the row that is only requested withdraws it, and the running download on
        // row 0 is left alone.
        tap(1);
        assertEquals(List.of(DOWNLOADING, NONE, NONE, NONE), states());
        // Cancelling the running download also removes it from the DownloadManager, which the
        // empty id set proves.
        tap(0);
        assertEquals(List.of(NONE, NONE, NONE, NONE), states());
        assertEquals(R.drawable.android_cloud, icon(0));
        assertTrue(DownloadManagerShadow.ids().isEmpty());
    }

    @Test
    public void aMissingFileShowsItsStatusAndACriticalFailureStopsTheQueue() throws Exception {
        // The copy lacks lesson 1's file, so the shadow's GET gets a 404, and the shadow reports
        // that status as the failure reason.
        Path changed = Host.copyOfSiteData();
        Files.delete(changed.resolve("audio/course1/lesson1-north.mp3"));
        Host.serveSite(changed.toFile());

        DownloadManagerShadow.hold(true);
        tap(0);
        tap(1);
        DownloadManagerShadow.hold(false);
        Host.settle();
        assertEquals(List.of("||The download failed with error 404", NONE, NONE, NONE), states());

        DownloadManagerShadow.hold(true);
        tap(2);
        tap(3);
        // The forced reason is used by the next download run, row 2's; row 3 stays requested and
        // no DownloadService is left live, so the queue stops after this failure instead of moving
        // on.
        DownloadManagerShadow.failNextWithReason(1006);
        DownloadManagerShadow.hold(false);
        Host.settle();
        assertEquals("||" + app.getString(R.string.message_download_error_1006), states().get(2));
        assertEquals(REQUESTED, states().get(3));
        assertNull(Host.service(DownloadService.class));
    }

    @Test
    public void aRequestTheDownloadManagerRefusesFailsAndLaterRequestsStillDownload() {
        // While disabled, enqueue throws as a device's does; the row then shows message 1000 and
        // DownloadService does not stay running.
        DownloadManagerShadow.disable(true);
        tap(0);
        assertEquals("||" + app.getString(R.string.message_download_error_1000), states().get(0));
        assertNull(Host.service(DownloadService.class));

        DownloadManagerShadow.disable(false);
        tap(1);
        // Once enabled again, a new tap downloads normally, so the refused request left nothing
        // stuck.
        assertEquals(R.drawable.lesson_select, icon(1));
    }

    @Test
    public void aRequestThatComesWhileADownloadEndsIsKept() {
        DownloadManagerShadow.hold(true);
        tap(0);
        // Pausing the looper read from the service makes Host.settle leave it alone, so the work
        // after the finished download stays stalled while tap(1) comes in; after unPause both
        // lessons must still end downloaded.
        Looper worker = ReflectionHelpers.getField(Host.service(DownloadService.class), "mServiceLooper");
        shadowOf(worker).pause();
        DownloadManagerShadow.hold(false);
        Host.settle();
        tap(1);
        shadowOf(worker).unPause();
        Host.settle();
        assertEquals(R.drawable.lesson_select, icon(0));
        assertEquals(R.drawable.lesson_select, icon(1));
    }

    @Test
    public void wifiOnlyWaitsForWifiOtherwiseAnyNetworkServes() {
        // On mobile data with the wifi-only setting, the request is kept, nothing is fetched, and
        // the receiver is enabled to wait for wifi.
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        tap(0);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_download_delayed_because_no_wifi)));
        assertEquals(REQUESTED, states().get(0));
        assertTrue(DownloadManagerShadow.fetched().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // The switch to wifi reaches the receiver only because it is enabled; once the waiting
        // download is done the receiver is disabled again.
        Host.networkChanged(ConnectivityManager.TYPE_WIFI);
        assertEquals(NONE, states().get(0));
        assertEquals(R.drawable.lesson_select, icon(0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clicking the preference turns wifi-only off, so the mobile network below is enough.
        settings.findPreference(Settings.Keys.DOWNLOAD_OVER_WIFI_ONLY).performClick(settings.getPreferenceScreen());
        assertFalse(Settings.getDownloadOverWifiOnly(app));
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        tap(1);
        assertEquals(R.drawable.lesson_select, icon(1));

        // -1 leaves no active network at all, which the app reports differently from the wifi-only
        // wait.
        Host.setNetwork(-1);
        tap(2);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_no_network)));
        assertEquals(REQUESTED, states().get(2));
    }

    @Test
    public void restartingTheCurrentDownloadRequestsItAgain() {
        DownloadManagerShadow.hold(true);
        tap(0);
        assertEquals(1, DownloadManagerShadow.ids().size());
        long first = DownloadManagerShadow.ids().iterator().next();

        // The DownloadManager ends up holding exactly one id, different from the first one: the
        // old request is removed and a new one is enqueued, and the shadow's ids only ever
        // increase.
        app.startService(DownloadService.getDownloadRestartCurrentIntent(app));
        Host.settle();
        assertEquals(1, DownloadManagerShadow.ids().size());
        assertNotEquals(first, (long) DownloadManagerShadow.ids().iterator().next());
        assertEquals(DOWNLOADING, states().get(0));

        DownloadManagerShadow.hold(false);
        Host.settle();
        assertEquals(R.drawable.lesson_select, icon(0));
    }
}
