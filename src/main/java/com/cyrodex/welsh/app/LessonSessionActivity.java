/*
 * Hosts a list of lesson sessions; each row shows "course - lesson" and the start date and time.
 * The activity installs LessonSessionListFragment only on a fresh start. That fragment starts
 * loader 0 in its own onCreate, and each time the loader delivers, it swaps in a
 * LessonSessionSimpleAdapter over the new list. The adapter reuses rows through a ViewHolder tag,
 * as the lesson list adapter does.
 */
package com.cyrodex.welsh.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.cyrodex.model.LessonSessionListItem;
import com.cyrodex.model.LessonSessionListLoader;
import com.cyrodex.welsh.app1.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity that lists the lesson sessions.
 */
public class LessonSessionActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the lesson_session_list container that the transaction below
        // targets.
        setContentView(R.layout.activity_lesson_session);

        // After a configuration change the restored list, with its loader, stays in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replace, not add, so the container holds a single list.
            transaction.replace(R.id.lesson_session_list, new LessonSessionListFragment());

            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true displays the inflated menu.
        getSupportMenuInflater().inflate(R.menu.activity_lesson_session, menu);
        return true;
    }

    public static class LessonSessionSimpleAdapter extends ArrayAdapter<LessonSessionListItem> {

        private Context _context;

        public LessonSessionSimpleAdapter(Context context, List<LessonSessionListItem> sessions) {
            // Resource ID 0 because getView inflates row_lesson_session_list itself.
            super(context, 0, sessions);
            _context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_lesson_session_list, parent, false);
                // configure view holder
                LessonSessionSimpleAdapter.ViewHolder viewHolder = new LessonSessionSimpleAdapter.ViewHolder();
                viewHolder.textTitle = (TextView) rowView.findViewById(R.id.textLessonTitle);
                viewHolder.textStartDate = (TextView) rowView.findViewById(R.id.textLessonStartDate);
                rowView.setTag(viewHolder);
            }

            // fill data
            LessonSessionSimpleAdapter.ViewHolder viewHolder = (LessonSessionSimpleAdapter.ViewHolder) rowView.getTag();

            LessonSessionListItem session = getItem(position);

            // For example, a course titled "Beginners" with lesson "Lesson 3" shows "Beginners -
            // Lesson 3".
            viewHolder.textTitle.setText(session.CourseTitle + " - " + session.LessonTitle);

            // Date and time both come from DateStarted in the device's locale formats, joined by a
            // single space.
            viewHolder.textStartDate.setText(DateFormat.getDateFormat(_context).format(session.DateStarted)
                    + " " + DateFormat.getTimeFormat(_context).format(session.DateStarted));

            return rowView;
        }


        static class ViewHolder {
            TextView textTitle;
            TextView textStartDate;
        }
    }

    public static class LessonSessionListFragment extends ListFragment {

        private static final Logger _logger = LoggerFactory.getLogger(LessonSessionListFragment.class);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            LoaderManager manager = this.getLoaderManager();


            // Because initLoader is called in onCreate, after a configuration change it reuses the
            // existing loader with ID 0, and that loader's data is delivered again instead of
            // being reloaded.
            manager.initLoader(0, null,new LoaderManager.LoaderCallbacks<List<LessonSessionListItem>>() {

                    @Override
                    public Loader<List<LessonSessionListItem>> onCreateLoader(int i, Bundle bundle) {
                        // get the loader for the sessions
                        return getLoader();

                    }

                    @Override
                    public void onLoadFinished(Loader<List<LessonSessionListItem>> listLoader, final List<LessonSessionListItem> sessionsList) {
                        // we have the data set set the display
                        _logger.debug("onLoadFinished");

                        // Every delivery replaces the adapter, so the list shows the latest
                        // delivered result.
                        displayLessonSessionDetails(sessionsList);
                    }

                    @Override
                    public void onLoaderReset(Loader<List<LessonSessionListItem>> listLoader) {
                    // nothing to do
                    }
                }
            );


        }

        /**
         * A new loader is built each time onCreateLoader asks for one.
         */
        private LessonSessionListLoader getLoader(){
            return new LessonSessionListLoader(getActivity());}


        private void displayLessonSessionDetails(List<LessonSessionListItem> sessions) {
            setListAdapter(new LessonSessionSimpleAdapter(getActivity(), sessions));
        }

    }

}
