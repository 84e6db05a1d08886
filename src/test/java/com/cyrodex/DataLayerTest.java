package com.cyrodex;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;

import com.cyrodex.data.CrudOperations;
import com.cyrodex.data.SqlDatabaseHelper;
import com.cyrodex.model.Lesson;
import com.cyrodex.model.MediaFileDownload;
import com.cyrodex.model.SimpleDataLayer;
import com.cyrodex.web.JsonHelper;
import com.cyrodex.web.JsonMediaFilePatchList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context ctx;
    private CrudOperations crud;
    private SimpleDataLayer data;

    @Before
    public void setUp() {
        ctx = Host.start();
        crud = new CrudOperations(ctx);
        data = new SimpleDataLayer(ctx);
        crud.SaveCourse("c1", "Course 1", "public");
        crud.SaveCourse("c2", "Course 2", "public");
        crud.saveLesson("c1", "c1_l2", "L2", 2, true);
        crud.saveLesson("c1", "c1_l1", "L1", 1, true);
        crud.saveLesson("c1", "c1_old", "Old", 3, false);
        crud.saveLesson("c2", "c2_l1", "Other", 1, true);
        file("c1_l1", "f1n", "north-cyen", 2, true, null);
        file("c1_l1", "f1s", "south-cyen", 1, true, null);
        file("c1_l1", "f1both", "", 3, true, null);
        file("c1_l2", "f2n", "north-cyen", 1, true, null);
        file("c1_l2", "f2gone", "north-cyen", 2, false, "f2gone.mp3");
        file("c1_old", "fold", "north-cyen", 1, true, "fold.mp3");
        file("c2_l1", "fc2", "north-cyen", 1, true, "fc2.mp3");
    }

    private void file(String lesson, String id, String region, int order, boolean current, String local) {
        crud.saveMediaFile(lesson, id, "T " + id, "notes", region, id + ".mp3", "a/" + id + ".mp3", 10, order, local, current);
    }

    private static List<String> ids(List<Lesson> lessons) {
        List<String> ids = new ArrayList<>();
        for (Lesson l : lessons) ids.add(l.FileIdentifier);
        return ids;
    }

    @Test
    public void listsCurrentFilesOfCourseAndRegionInOrderWithPlays() {
        assertEquals(List.of("f1n", "f1both", "f2n"), ids(data.listActiveLessonsForCourse("c1", "north-cyen")));
        assertEquals(List.of("f1s", "f1both"), ids(data.listActiveLessonsForCourse("c1", "south-cyen")));

        crud.saveLessonSession("f1n", new Date(1000), 5, 0, 0, 100);
        crud.saveLessonSession("f1n", new Date(3000), 5, 1, 100, 250);
        crud.saveLessonSession("f1n", new Date(2000), 5, 0, 10, 90);
        Lesson first = data.listActiveLessonsForCourse("c1", "north-cyen").get(0);
        assertEquals(1, first.PlayCount);
        assertEquals(new Date(3000), first.LastPlayed);
        assertEquals("T f1n", first.Title);
        assertNull(data.listActiveLessonsForCourse("c1", "north-cyen").get(1).LastPlayed);
    }

    @Test
    public void saveRowUpdatesOnlyGivenColumnsAndInsertsNewRows() {
        crud.saveMediaFileFailure("f1n", 404);
        Lesson failed = data.getLessonForDisplayByFileId("f1n");
        assertEquals("T f1n", failed.Title);
        assertTrue(failed.getIsDownloadFailed());
        assertEquals(404, failed.getDownloadStatusError());

        crud.saveMediaFileDownloadSuccess("f1n", "f1n.mp3");
        Lesson done = data.getLessonForDisplayByFileId("f1n");
        assertEquals("f1n.mp3", done.FileNameLocal);
        assertEquals("notes", done.Notes);
        assertEquals(0, done.getDownloadStatusError());

        crud.SaveCourse("c1", "Renamed", "member");
        assertEquals(2, data.listActiveCourses().size());
        assertEquals("Renamed", data.listActiveCourses().get(0).title);
    }

    @Test
    public void upgradeKeepsSessionsAndEmptiesTheRest() {
        crud.saveLessonSession("f1n", new Date(), 5, 0, 0, 500);
        SQLiteDatabase db = SqlDatabaseHelper.getWriteableDatabase(ctx);
        SqlDatabaseHelper.getInstance(ctx).onUpgrade(db, 26, 27);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "session"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "course"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "mediaFile"));
        crud.SaveCourse("c9", "New", "public");
        assertEquals(1, data.listActiveCourses().size());
    }

    @Test
    public void nextAndCurrentDownloadFollowStatusAndToken() {
        assertNull(data.getNextLessonDownload());
        assertNull(data.getCurrentDownload());

        crud.saveMediaFileDownloadStatus("f2n", 1);
        MediaFileDownload next = data.getNextLessonDownload();
        assertEquals("f2n", next.MediaFileId);
        assertEquals("a/f2n.mp3", next.getUrl());
        assertEquals("T f2n - Course 1 (North)", next.getLessonDisplayDetails());
        assertEquals(0, next.DownloadManagerToken);

        crud.saveMediaFileDownloadManagerToken("f2n", 7);
        assertNull(data.getNextLessonDownload());
        assertEquals(7, data.getCurrentDownload().DownloadManagerToken);

        crud.saveMediaFileResetDownloadManagerToken("f2n");
        assertNull(data.getCurrentDownload());
        assertEquals("f2n", data.getNextLessonDownload().MediaFileId);
    }

    @Test
    public void expiredFilesAreThoseNoLongerCurrentWithALocalFile() {
        List<String> expired = new ArrayList<>();
        for (SimpleDataLayer.MediaFileDelete f : data.listExpiredMediaFiles()) expired.add(f.MediaFileId + ":" + f.FilePathLocal);
        expired.sort(null);
        assertEquals(List.of("f2gone:f2gone.mp3", "fold:fold.mp3"), expired);
    }

    @Test
    public void patchTitleAndOrderFallBack() throws Exception {
        JsonMediaFilePatchList patches = JsonHelper.loadPatches(new ByteArrayInputStream(
                "{\"patches\":[{\"identifier\":\"a\",\"title\":\"Patched\",\"order\":3},{\"identifier\":\"b\",\"order\":0}]}".getBytes()));
        assertEquals("Patched", patches.getMediaFileTitle("a"));
        assertNull(patches.getMediaFileTitle("b"));
        assertNull(patches.getMediaFileTitle("x"));
        assertEquals(3, patches.getMediaFileOrder("a", 1));
        assertEquals(5, patches.getMediaFileOrder("b", 5));
        assertEquals(2, patches.getMediaFileOrder("x", 2));
    }
}
