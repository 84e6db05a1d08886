package com.cyrodex.welsh.app;

import android.widget.Spinner;
import android.widget.TextView;

import com.cyrodex.Host;
import com.cyrodex.welsh.app1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app launched as a user launches it, on a device with the course site stand-in,
 * printing what its first screen shows once the first-run sync is done. Not a test; the README
 * names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Host.start();
        MainActivity screen = LauncherTest.launch();
        System.out.println("Course: " + ((Spinner) screen.findViewById(R.id.spinnerCourse)).getSelectedItem()
                + "    Region: " + ((Spinner) screen.findViewById(R.id.spinnerRegion)).getSelectedItem());
        System.out.println("Lessons (title | status | info):");
        for (String row : LauncherTest.rows(screen)) System.out.println("    " + row.replace("|", " | "));
        System.out.println("Bottom player: " + ((TextView) screen.findViewById(R.id.textTemp)).getText());
    }
}
