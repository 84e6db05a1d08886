/*
 * Static helpers for storage locations, platform version checks, connectivity, help links, error
 * reporting and the HTTP user agent. All the temp and mp3 folders sit under the directory from
 * getExternalFileDirectory, which throws NoExternalFileDirectoryException when external storage is
 * unavailable, so those helpers throw it too. The user agent is cached in a static field:
 * getUserAgent(Context) builds it once, and until then the no-argument overload returns the short
 * fallback.
 */
package com.cyrodex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.cyrodex.exception.NoExternalFileDirectoryException;
import com.cyrodex.welsh.app1.R;

import java.io.File;

import org.acra.ACRA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemHelper 
{
	private final static Logger _logger = LoggerFactory.getLogger(SystemHelper.class);
	public final static String APP_NAME = "";
	public final static String BUG_SENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
	private static String _userAgent;
	
	/**
	 * From API 8 the platform call is used; older versions build the equivalent path under the
	 * external storage root. The platform call returns null when storage is unavailable, which
	 * becomes the exception.
	 */
	@SuppressLint("NewApi")
	public static File getExternalFileDirectory(Context context)
	{
		File fileDir;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
	    {
			_logger.debug("Running on FROYO or above");
	    	fileDir = context.getExternalFilesDir(null);
	    } 
	    else
	    {
	    	fileDir = new File(Environment.getExternalStorageDirectory(), 
	    			"Android/data/" + context.getPackageName() + "/files");
	    }
	    
	    if(fileDir == null)
	    	throw new NoExternalFileDirectoryException();
	    
		_logger.debug("Directory:{}", fileDir.getAbsolutePath());
		return fileDir;
	}
	
	public static File getTempDirectory(Context context)
	{
		File fileDir = new File(getExternalFileDirectory(context), "temp");
		// mkdirs also creates any missing parents; an existing directory is left as is.
		fileDir.mkdirs();
		return fileDir;
	}

	public static void clearTempDirectory(Context context)
	{
		File fileDir = new File(getExternalFileDirectory(context), "temp");
		File[] files = fileDir.listFiles();
		// the temp directory may not have been created yet
		if(files == null)
			return;
		for(File f : files)
		{
			// Only direct children are removed; File.delete fails on a non-empty subdirectory, so
			// such entries remain.
			f.delete();
		}
	}

	public static File getCacheDirectory(Context context)
	{
		return context.getCacheDir();
	}
	
	public static File getMp3FileDirectory(Context context)
	{
		File mp3Dir = new File(getExternalFileDirectory(context), "mp3");
		if(!mp3Dir.exists())
		{
			mp3Dir.mkdir();
		}
		
		return mp3Dir;
	}
	
	public static boolean isAudioManagerSupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;	 
	}
	public static boolean isDownloadManagerSupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;	 
	}

	public static boolean isStorageAvailable()
	{
		String mediaState = Environment.getExternalStorageState();
		_logger.debug("Environment.getExternalStorageState():{}",mediaState);
		
		// Only a read-write mount counts; a read-only mount returns false.
		return mediaState.equals(Environment.MEDIA_MOUNTED);
	}
	
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		// A null active network means no default connection.
		if(networkInfo == null)
			return false;
		return networkInfo.isConnected();
	}
	
	public static void showHelp(Context context, int resourceId)
	{
		// resourceId must name a string resource holding a URL, which is opened by whatever
		// handles ACTION_VIEW.
		String url = context.getString(resourceId);

		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(url));
		
		context.startActivity(myIntent);
	}

	public static void handleException(Exception ex)
	{
		// The second argument is false, so the report is sent without ending the application.
		ACRA.getErrorReporter().handleException(ex, false);
	}
	
	public static String getUserAgent()
	{
		if(_userAgent == null)
			return "SSIW";
		
		return _userAgent;
	}
	
	public static String getUserAgent(Context context)
	{
		if(_userAgent == null)
		{
			try
			{
				// Builds, for example, "SSIW/Android (MyApp, 2.1)" from the app name resource and
				// the package versionName.
				_userAgent = String.format("SSIW/Android (%s, %s)", 
						context.getString(R.string.app_name),
						context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			}
			catch(Exception ex)
			{
				_logger.warn("Exception loading package details", ex);
				// A failed package lookup caches this fixed string, so it is not retried.
				_userAgent = "SSIW/Android (SSiCore, 1.0.0)";
			}
		}
		return _userAgent;
	}
}
