package com.cyrodex.welsh.app;

import android.app.Application;

import com.cyrodex.Log;
import com.cyrodex.SystemHelper;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Sets up error reporting and logging, and builds the user agent that web requests send.
 */
@ReportsCrashes(formKey = "")
public class WelshApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        Log.loadConfig(this);
        SystemHelper.getUserAgent(this);
    }
}
