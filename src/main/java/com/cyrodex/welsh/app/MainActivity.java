package com.cyrodex.welsh.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyrodex.Settings;
import com.cyrodex.broadcast.Definition;
import com.cyrodex.model.Course;
import com.cyrodex.model.CourseListLoader;
import com.cyrodex.model.Region;
import com.cyrodex.model.SimpleDataLayer;
import com.cyrodex.service.LessonManagementService;
import com.cyrodex.welsh.app1.R;

import java.util.List;

/**
 * The launcher: a course and a region to choose, that course's lessons for the region, and the
 * current lesson at the bottom.
 */
public class MainActivity extends BaseActionBarActivity {

    private static final int LOADER_ID_COURSES = 1;

    private Settings _settings;
    private Spinner _spinnerCourse;
    private Spinner _spinnerRegion;
    private LessonListFragment2 _lessonList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _hasActionBarBackButton = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _settings = new Settings(this);
        _lessonList = (LessonListFragment2) getSupportFragmentManager().findFragmentById(R.id.fragmentLessonList);
        _spinnerCourse = (Spinner) findViewById(R.id.spinnerCourse);
        _spinnerRegion = (Spinner) findViewById(R.id.spinnerRegion);

        List<Region> regions = new SimpleDataLayer(this).listRegions();
        _spinnerRegion.setAdapter(new ArrayAdapter<Region>(this, android.R.layout.simple_spinner_item, regions));
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i).getId().equals(_settings.getRegion()))
                _spinnerRegion.setSelection(i);
        }

        AdapterView.OnItemSelectedListener onChoice = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showLessons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        _spinnerRegion.setOnItemSelectedListener(onChoice);
        _spinnerCourse.setOnItemSelectedListener(onChoice);

        registerForUserFeedbackMessages();
        registerManagedReceiver(Definition.ActionCourseSync.getFilter(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Definition.ActionCourseSync.COMPLETED.equals(intent.getAction()))
                    getSupportLoaderManager().restartLoader(LOADER_ID_COURSES, null, getCourseLoaderCallbacks());
            }
        });
        getSupportLoaderManager().initLoader(LOADER_ID_COURSES, null, getCourseLoaderCallbacks());

        long minutesSinceSync = (System.currentTimeMillis() - _settings.getLastCourseSyncRunTime().getTime()) / 60000;
        if (_settings.getIsFirstRun() || minutesSinceSync >= _settings.getCourseSyncFrequencyMinutes())
            startService(LessonManagementService.getLessonDataDownloadIntent(this));
    }

    private LoaderManager.LoaderCallbacks<List<Course>> getCourseLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<List<Course>>() {
            @Override
            public Loader<List<Course>> onCreateLoader(int id, Bundle args) {
                return new CourseListLoader(MainActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<List<Course>> loader, List<Course> courses) {
                _spinnerCourse.setAdapter(new ArrayAdapter<Course>(MainActivity.this, android.R.layout.simple_spinner_item, courses));
                String currentCourse = _settings.getCurrentCourse(courses.isEmpty() ? null : courses.get(0).getId());
                for (int i = 0; i < courses.size(); i++) {
                    if (courses.get(i).getId().equals(currentCourse))
                        _spinnerCourse.setSelection(i);
                }
                showLessons();
            }

            @Override
            public void onLoaderReset(Loader<List<Course>> loader) {
            }
        };
    }

    /**
     * Keeps the chosen course and region and shows that course's lessons for the region.
     */
    private void showLessons() {
        Region region = (Region) _spinnerRegion.getSelectedItem();
        Course course = (Course) _spinnerCourse.getSelectedItem();
        _settings.saveCurrentRegion(region.getId());
        if (course != null)
            _settings.saveCurrentCourse(course.getId());
        _lessonList.changeCourse(region.getId(), course == null ? null : course.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_history) {
            startActivity(new Intent(this, LessonSessionActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
