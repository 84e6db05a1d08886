/*
 * Tests course synchronisation through LessonManagementService, against the stub course site that
 * Host serves, a changed copy of it, or JSON files in the local sync folder. Results are read
 * straight from the SQLite tables, reduced to one text row per current media file, and compared
 * with SERVED. Launching MainActivity runs the first sync, while later syncs are started by
 * sending the service's intent and settling the host.
 */
package com.cyrodex.service;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.cyrodex.Host;
import com.cyrodex.SystemHelper;
import com.cyrodex.data.SqlDatabaseHelper;
import com.cyrodex.welsh.app.LauncherTest;
import com.cyrodex.welsh.app.MainActivity;
import com.cyrodex.welsh.app1.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.start();
    }

    /** Every current audio file as "lesson/order file/order title [region] url". */
    private List<String> stored() {
        // Takes only rows whose lesson and media file are still current, ordered by course, lesson
        // order and file order; a file with no region prints as "[]".
        List<String> rows = new ArrayList<>();
        try (Cursor c = SqlDatabaseHelper.getWriteableDatabase(app).rawQuery("select lId, lOrder, mfId, mfOrder, mfTitle, mfRegion, mfUrl "
                + "from lesson join mediaFile on mfLessonId = lId where lIsCurrent = 1 and mfIsCurrent = 1 order by lCourseId, lOrder, mfOrder", null)) {
            while (c.moveToNext())
                rows.add(c.getString(0) + "/" + c.getInt(1) + " " + c.getString(2) + "/" + c.getInt(3) + " " + c.getString(4) + " [" + c.getString(5) + "] " + c.getString(6));
        }
        return rows;
    }

    /**
     * Counts every course row, current or not, so zero means nothing was stored at all.
     */
    private int courses() {
        try (Cursor c = SqlDatabaseHelper.getWriteableDatabase(app).rawQuery("select cId from course", null)) {
            return c.getCount();
        }
    }

    /**
     * The rows the unchanged stub site yields, in query order; c1l3-b comes before c1l3-a because
     * its file order is 2 against 5.
     */
    private static final List<String> SERVED = List.of(
            "advanced_lesson1/1 adv1-north/1 Advanced 1 [north-cyen] advanced/lesson1-north.mp3",
            "advanced_cyfweliad1/2 interview1/1 Interview with a farmer [] advanced/interview1.mp3",
            "advanced_cyfweliad2/3 interview2/1 Interview with a poet [] advanced/interview2.mp3",
            "course1_lesson1/1 c1l1-north/1 Lesson 1 [north-cyen] course1/lesson1-north.mp3",
            "course1_lesson1/1 c1l1-south/2 Lesson 1 [south-cyen] course1/lesson1-south.mp3",
            "course1_lesson2/2 c1l2-north/1 Lesson 2 (North) [north-cyen] course1/lesson2-north.mp3",
            "course1_lesson2/2 c1l2-south/2 Lesson 2 [south-cyen] course1/lesson2-south.mp3",
            "course1_lesson3/3 c1l3-b/2 Lesson 3 [] course1/lesson3-b.mp3",
            "course1_lesson3/3 c1l3-a/5 Lesson 3 [] course1/lesson3-a.mp3",
            "growth_day1/1 g1/1 Growth day one [] growth/day1.mp3");

    @Test
    public void syncStoresWhatTheSiteServesThenDropsWhatItNoLongerServes() throws Exception {
        File mp3 = SystemHelper.getMp3FileDirectory(app);
        // These stand for two lessons already downloaded whose entries the changed site drops; the
        // second sync must delete both files.
        Files.writeString(new File(mp3, "c1l2-north.mp3").toPath(), "kept");
        Files.writeString(new File(mp3, "c1l3-a.mp3").toPath(), "kept");
        // Launching runs the first sync, so everything the site serves is stored before the
        // asserts.
        MainActivity activity = LauncherTest.launch();
        assertEquals(SERVED, stored());
        assertEquals(4, courses());
        File work = SystemHelper.getExternalFileDirectory(app);
        // The JSON fetched during a sync is not left in the work folder afterwards.
        assertFalse(new File(work, "courses.json").exists());
        assertFalse(new File(work, "lessons-course1.json").exists());

        Path changed = Host.copyOfSiteData();
        List<String> course1 = new ArrayList<>();
        // Drops every lesson 2 line and the c1l3-a line from course 1's listing.
        for (String line : Files.readAllLines(changed.resolve("lessons/course1.tsv")))
            if (!line.contains("lesson2") && !line.contains("c1l3-a")) course1.add(line);
        Files.write(changed.resolve("lessons/course1.tsv"), course1);
        Host.serveSite(changed.toFile());
        // Clearing the toasts means the two toasts checked below come from the second sync and not
        // the first.
        ShadowToast.reset();

        app.startService(LessonManagementService.getLessonDataDownloadIntent(app));
        Host.settle();
        // The first five rows are unchanged; lesson 3 moves up to order 2 now that lesson 2 is
        // gone, and its remaining file c1l3-b becomes order 1 instead of 2; growth follows as
        // before.
        List<String> expected = new ArrayList<>(SERVED.subList(0, 5));
        expected.add("course1_lesson3/2 c1l3-b/1 Lesson 3 [] course1/lesson3-b.mp3");
        expected.add(SERVED.get(9));
        assertEquals(expected, stored());
        assertFalse(new File(mp3, "c1l2-north.mp3").exists());
        assertFalse(new File(mp3, "c1l3-a.mp3").exists());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_course_sync_started)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_course_sync_completed)));
        // The activity's list reflects the new data without being relaunched.
        assertEquals(List.of("Lesson 1||", "Lesson 3||"), LauncherTest.rows(activity));
    }

    @Test
    public void withoutNetworkOrStorageNothingIsStored() {
        // With no network, the launch sync stops with a toast before storing any course.
        Host.setNetwork(-1);
        LauncherTest.launch();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_no_network)));
        assertEquals(0, courses());

        Host.setNetwork(ConnectivityManager.TYPE_WIFI);
        // With the network back but storage removed, the sync stops at the storage check instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.startService(LessonManagementService.getLessonDataDownloadIntent(app));
        Host.settle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_no_storage)));
        assertEquals(0, courses());
    }

    @Test
    public void localSyncReadsItsFolderWithoutTheSite() throws Exception {
        // The localsync folder is filled from the live site, then the site is stopped, so any data
        // stored afterwards must come from these files.
        File local = new File(SystemHelper.getExternalFileDirectory(app), "localsync");
        local.mkdirs();
        save("http://localhost:18461/courses", new File(local, "courses.json"));
        for (String course : new String[] {"course1", "growth", "advanced"})
            save("http://localhost:18461/courses/" + course, new File(local, "lessons-" + course + ".json"));
        Host.serveSite(null);

        app.startService(LessonManagementService.getLessonDataDownloadIntent(app));
        Host.settle();
        List<String> expected = new ArrayList<>();
        // The JSON gives lesson 2 north the plain title, and gives c1l3-a order 1, so its row, at
        // index 8, moves to index 7, before c1l3-b.
        for (String row : SERVED) expected.add(row.replace("Lesson 2 (North)", "Lesson 2"));
        expected.add(7, expected.remove(8).replace("c1l3-a/5", "c1l3-a/1"));
        assertEquals(expected, stored());
        // Unlike fetched JSON, the local sync files are left in place after the sync.
        assertTrue(new File(local, "courses.json").exists());
        assertTrue(new File(local, "lessons-course1.json").exists());
    }

    private static void save(String url, File to) throws Exception {
        // Files.copy fails if the target already exists, so each file is saved only once per test.
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, to.toPath());
        }
    }
}
