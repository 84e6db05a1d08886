package com.cyrodex;

import android.app.Application;

import com.cyrodex.data.SqlDatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that Robolectric does not play, for the tests and the start example. No app
 * logic: it only does what Android would.
 */
public class Host {

    /** A new process: the app's own singletons start empty, as they would after a restart. */
    public static Application start() {
        ReflectionHelpers.setStaticField(SqlDatabaseHelper.class, "_instance", null);
        return RuntimeEnvironment.getApplication();
    }
}
