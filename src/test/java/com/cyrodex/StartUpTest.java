/*
 * Checks that app start-up sets up logging, error reporting and the user agent, using one
 * Host-started app and the log entries Robolectric captures.
 */
package com.cyrodex;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void applicationConfiguresLoggingReportingAndUserAgent() {
        Application app = Host.start();
        // Clearing first means any "started 1" found below can only come from the call on the next
        // line.
        ShadowLog.clear();
        LoggerFactory.getLogger("com.cyrodex.StartUp").info("started {}", 1);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            logged |= item.msg.equals("started 1");
        assertTrue(logged);
        assertFalse(Log.getIsDetailedLoggingEnabled());

        // Only its return is checked: the call must hand the exception on for reporting without
        // rethrowing it, or the test fails here.
        SystemHelper.handleException(new IllegalStateException("reported, not thrown"));
        assertTrue(SystemHelper.getUserAgent().startsWith("SSIW/Android (" + app.getString(com.cyrodex.welsh.app1.R.string.app_name)));
    }
}
