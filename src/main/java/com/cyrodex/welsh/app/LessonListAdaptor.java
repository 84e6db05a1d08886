/*
 * Turns each Lesson into a list row with its title, a download-status icon and text, and an info
 * line. getView inflates a row only when no recycled view is supplied and keeps its child views in
 * a ViewHolder tag. renderLesson then rewrites every field from the lesson and picks the status by
 * a fixed priority.
 */
package com.cyrodex.welsh.app;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrodex.ResourceHelper;
import com.cyrodex.model.Lesson;
import com.cyrodex.welsh.app1.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LessonListAdaptor extends ArrayAdapter<Lesson> {

    private static final Logger _logger =LoggerFactory.getLogger(LessonListAdaptor.class);

    private Context _context = null;


    public LessonListAdaptor(Context context, List<Lesson> lessons)
    {
        // Resource ID 0 is passed because getView inflates its own row layout instead of letting
        // ArrayAdapter do it.
        super(context, 0, lessons);
        _context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            // Only new rows pay for inflation and findViewById; recycled rows reuse the holder in
            // their tag.
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.lesson_list_row, parent, false);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textTitle = (TextView) rowView.findViewById(R.id.textLessonTitle);
            viewHolder.textInfo = (TextView) rowView.findViewById(R.id.textLessonInfo);
            viewHolder.textFileStatus = (TextView) rowView.findViewById(R.id.textFileStatus);
            viewHolder.imgFileStatus = (ImageView) rowView.findViewById(R.id.img_button_lesson_status);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();

        Lesson lesson = getItem(position);

        renderLesson(lesson, viewHolder);

        return rowView;
    }

    private void renderLesson(Lesson lesson, ViewHolder viewHolder) {

        String lessonInfo = "";

        // Cleared first because a recycled row may still show the status text of an earlier
        // lesson; only the pending and in-progress branches set it again.
        viewHolder.textFileStatus.setText(null);

        viewHolder.textTitle.setText(lesson.Title);

        // Status priority: ready to play, then download pending, then in progress, then the cloud
        // icon for anything else, which also covers failed downloads.
        if (lesson.getIsValidForPlayer())
        {
            // file either already downloaded or migrated ready to play
            viewHolder.imgFileStatus.setImageResource(R.drawable.lesson_select);
        }
        else {

            if (lesson.getIsDownloadPending())
            {
                viewHolder.imgFileStatus.setImageResource(R.drawable.android_add_to_queue);
                viewHolder.textFileStatus.setText(R.string.message_download_requested);
            }
            else
            {
                if (lesson.getIsDownloadInProgress()) {
                    viewHolder.imgFileStatus.setImageResource(R.drawable.android_download);
                    viewHolder.textFileStatus.setText(R.string.message_download_in_progress);
                }
                else {

                    // A positive code picks a string resource by name, e.g. code 7 looks up
                    // message_download_error_7. When no such resource exists, the general error
                    // text is shown with the code appended.
                    if (lesson.getDownloadStatusError() > 0) {

                        String message = ResourceHelper.readStringByName(_context, "message_download_error_" + Long.toString(lesson.getDownloadStatusError()));

                        if (message != null) {
                            lessonInfo = message;
                        } else {

                            // no specific message for this error - show a generic message to the user
                            lessonInfo = _context.getString(R.string.message_download_error_general) + Long.toString(lesson.getDownloadStatusError());
                        }
                    }

                    viewHolder.imgFileStatus.setImageResource(R.drawable.android_cloud);
                }
            }
        }

        // The last-played date, in the device's date format, is appended to whatever info text the
        // status branches set; for a lesson with no error it is the whole line.
        if (lessonInfo != null && lesson.LastPlayed != null)
        {
            lessonInfo += "Last played: " + DateFormat.getDateFormat(_context).format(lesson.LastPlayed);
        }
        viewHolder.textInfo.setText(lessonInfo);

    }

    static class ViewHolder {
        TextView textTitle;
        TextView textInfo;
        TextView textFileStatus;
        ImageView imgFileStatus;
    }

}
