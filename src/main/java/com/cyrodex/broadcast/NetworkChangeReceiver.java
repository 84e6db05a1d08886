/*
 * Restarts stalled downloads when the network comes back. onReceive checks connectivity and, only
 * when connected, asks DownloadService to check for stalled downloads. enableReceiver and
 * disableReceiver switch this receiver component on or off through PackageManager, so broadcasts
 * reach it only while it is enabled.
 */
package com.cyrodex.broadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyrodex.service.DownloadService;
import com.cyrodex.util.Network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final Logger _logger = LoggerFactory.getLogger(NetworkChangeReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {

        _logger.info("Network change was broadcast");

        // Network change broadcasts also arrive when the connection is lost, so this check stops
        // downloads from being restarted while offline.
        if (Network.isConnected(context)) {

            DownloadService.checkForStalledDownloads(context);
        }
    }

    public static void enableReceiver(Context context) {

        _logger.trace("Enabling NetworkChangeReceiver");
        ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);

        PackageManager pm = context.getPackageManager();

        // The enabled state set through PackageManager persists across app restarts, and
        // DONT_KILL_APP keeps the app's process running when the state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disableReceiver(Context context) {

        _logger.trace("Disabling NetworkChangeReceiver");

        ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);

        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
