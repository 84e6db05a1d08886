package com.cyrodex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrodex.SystemHelper;

public class Network
{
	public static boolean isConnected(Context context)
	{
		return SystemHelper.isNetworkAvailable(context);
	}

	/**
	 * True only when the active network is a connected wifi network.
	 */
	public static boolean isWifiAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
