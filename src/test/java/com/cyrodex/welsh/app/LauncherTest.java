package com.cyrodex.welsh.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrodex.Host;
import com.cyrodex.broadcast.Definition;
import com.cyrodex.data.CrudOperations;
import com.cyrodex.welsh.app1.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.start();
    }

    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    /** Each lesson row as "title|status|info". */
    public static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(text(row, R.id.textLessonTitle) + "|" + text(row, R.id.textFileStatus) + "|" + text(row, R.id.textLessonInfo));
        }
        return rows;
    }

    /** The drawable resource of a lesson row's status icon. */
    public static int icon(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.img_button_lesson_status);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    @Test
    public void firstRunSyncsThenTheChoiceOfCourseAndRegionIsShownAndKept() {
        MainActivity activity = launch();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_course_sync_started)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_course_sync_completed)));
        Spinner courses = (Spinner) activity.findViewById(R.id.spinnerCourse);
        Spinner regions = (Spinner) activity.findViewById(R.id.spinnerRegion);
        assertEquals(List.of("Course 1", "Course 2", "Growth", "Advanced"), items(courses));
        assertEquals("North", regions.getSelectedItem().toString());
        assertEquals(List.of("Lesson 1||", "Lesson 2 (North)||", "Lesson 3||", "Lesson 3||"), rows(activity));

        regions.setSelection(1);
        Host.settle();
        assertEquals(List.of("Lesson 1||", "Lesson 2||", "Lesson 3||", "Lesson 3||"), rows(activity));
        courses.setSelection(2);
        Host.settle();
        assertEquals(List.of("Growth day one||"), rows(activity));

        ShadowToast.reset();
        Host.start();
        MainActivity again = launch();
        assertFalse(ShadowToast.showedToast(app.getString(R.string.message_course_sync_started)));
        assertEquals("Growth", ((Spinner) again.findViewById(R.id.spinnerCourse)).getSelectedItem().toString());
        assertEquals("South", ((Spinner) again.findViewById(R.id.spinnerRegion)).getSelectedItem().toString());
        assertEquals(List.of("Growth day one||"), rows(again));
    }

    @Test
    public void bottomPlayerWithoutLessonOpensThePlayer() {
        MainActivity activity = launch();
        TextView text = (TextView) activity.findViewById(R.id.textTemp);
        assertEquals(app.getString(R.string.message_no_current_lesson), text.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonPLayPause).getVisibility());
        text.performClick();
        assertEquals(ViewLessonActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyListsRecordedSessions() {
        MainActivity activity = launch();
        Date started = new Date();
        new CrudOperations(app).saveLessonSession("c1l2-south", started, 300, 1, 0, 5000);
        shadowOf(activity).clickMenuItem(R.id.menu_history);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LessonSessionActivity.class.getName(), intent.getComponent().getClassName());

        LessonSessionActivity history = Robolectric.buildActivity(LessonSessionActivity.class, intent).setup().get();
        Host.settle();
        ListView list = (ListView) history.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Course 1 - Lesson 2", text(row, R.id.textLessonTitle));
        assertTrue(text(row, R.id.textLessonStartDate).startsWith(DateFormat.getDateFormat(app).format(started)));
    }

    @Test
    public void helpForumAndMessages() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertEquals(Uri.parse(app.getString(R.string.help_main)), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.menu_forum);
        Intent forum = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals(Uri.parse(app.getString(R.string.forum_url)), forum.getData());

        Definition.broadcastUserFeedbackMessage(app, "Just so you know");
        Host.settle();
        assertEquals("Just so you know", ShadowToast.getTextOfLatestToast());

        Definition.broadcastUserFeedbackPrompt(app, "Please log in again");
        Host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please log in again", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertEquals(Uri.parse(app.getString(R.string.help_session_invalid)), shadowOf(activity).getNextStartedActivity().getData());
    }
}
