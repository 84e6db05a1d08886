/*
 * Wraps the app's default SharedPreferences with typed getters and setters whose keys come from
 * Keys. Each setter uses its own editor and commits before returning. The static overloads build a
 * throwaway instance around the given context. The last sync run timestamp also serves as the
 * first-run marker: it reads 0 until setLastCourseSyncRunTime stores the current time.
 */
package com.cyrodex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class Settings 
{
	
	private SharedPreferences _preferences;
	
	public Settings(Context context)
	{
		_preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public SharedPreferences getSharedPreferences()
	{
		return _preferences;
	}
	
	public boolean getDownloadOverWifiOnly()
	{
		// Downloads are limited to wifi unless the user has stored false.
		return _preferences.getBoolean(Keys.DOWNLOAD_OVER_WIFI_ONLY, true);
	}
	
	public boolean getIsFirstRun()
	{
		// Any stored run time, even a past one, ends the first run; only the missing-key default
		// of 0 counts.
		long ms = _preferences.getLong(Keys.SYNC_DETAILS_LAST_RUN, 0);
		return ms == 0;
	}
	
	public String getUsername()
	{
		return _preferences.getString(Keys.USER_NAME, "");
	}

	public String getRegion()
	{
		// Falls back to this fixed region id when none has been saved.
		return _preferences.getString(Keys.REGION, "north-cyen");
	}

	
	public String getLogonToken()
	{
		return _preferences.getString(Keys.LOGON_TOKEN, "");
	}
	
	public String getCurrentLesson()
	{
		return _preferences.getString(Keys.CURRENT_LESSON, "");
	}
	
	public void saveCurrentLesson(String fileId)
	{
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(Keys.CURRENT_LESSON, fileId);
		// commit writes synchronously, so the value is on disk before the method returns.
		editor.commit();
	}
	
	public void saveCurrentRegion(String regionId)
	{
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(Keys.REGION, regionId);
		editor.commit();
	}
	
	/**
	 * The caller supplies the fallback used when no course has been saved.
	 */
	public String getCurrentCourse(String defaultCourse)
	{
		return _preferences.getString(Keys.CURRENT_COURSE, defaultCourse);
	}
	
	public void saveCurrentCourse(String courseId)
	{
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(Keys.CURRENT_COURSE, courseId);
		editor.commit();
	}
	
	/**
	 * Both values go through one editor and are committed together.
	 */
	public void saveLogonSettings(String userName, String logonToken)
	{
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(Keys.USER_NAME, userName);
		editor.putString(Keys.LOGON_TOKEN, logonToken);
		editor.commit();
	}
	
	public static boolean getDownloadOverWifiOnly(Context context)
	{
		Settings s = new Settings(context);
		return s.getDownloadOverWifiOnly();
	}
	
	public Date getLastCourseSyncRunTime()
	{
		// An unset value gives Date(0), the epoch, rather than null.
		long timestamp = _preferences.getLong(Keys.SYNC_DETAILS_LAST_RUN, 0);
		Date dateTime = new Date(timestamp);
		return dateTime;
	}

	public Date getLastCourseSyncDownloadTime()
	{
		// Same epoch fallback as the run time; nothing in this class writes this key.
		long timestamp = _preferences.getLong(Keys.SYNC_DETAILS_LAST_DOWNLOAD, 0);
		Date dateTime = new Date(timestamp);
		return dateTime;
	}
	
	public int getCourseSyncFrequencyMinutes()
	{
		// Returns a fixed 30 minutes; the stored frequency preference is not consulted.
		return 30;
	}

	public static void setLastCourseSyncRunTime(Context context)
	{
		Settings s = new Settings(context);
		s.setLastCourseSyncRunTime();
	}
	
	public void setLastCourseSyncRunTime()
	{
		Date now = new Date();
		SharedPreferences.Editor editor = _preferences.edit();
		// Stores milliseconds since the epoch, which also makes getIsFirstRun return false from
		// then on.
		editor.putLong(Keys.SYNC_DETAILS_LAST_RUN, now.getTime());
		editor.commit();		
	}
	
	public boolean getKeepAwakeWhilePlaying()
	{
		return _preferences.getBoolean(Keys.PLAYBACK_KEEP_AWAKE, false);
	}
	
	/**
	 * The values are the keys under which preferences are stored, so changing one leaves data
	 * saved under the old key unread.
	 */
	public static class Keys
	{
		public final static String FRIENDLY_NAME = "friendlyName";
		public final static String LOGON_DETAILS = "preference_logon";
		public final static String USER_NAME = "username";
		public final static String REGION = "preference_region";
		public final static String LOGON_TOKEN = "logonToken";
		public final static String SYNC_DETAILS = "preference_sync_details";
		public final static String SYNC_DETAILS_FREQUENCY_MINUTES = "preference_sync_details_frequency";
		public final static String SYNC_DETAILS_LAST_RUN = "prefernce_sync_details_last_run";
		public final static String SYNC_DETAILS_LAST_DOWNLOAD = "prefernce_sync_details_last_download";
		public static final String CURRENT_COURSE = "currentCourse";
		public final static String CURRENT_LESSON = "preference_current_lesson";
		public final static String SUPPORT_LOG_SEND = "preference_log_send";
		public final static String SUPPORT_EXPORT_DATABASE = "preference_support_export_database";
		public final static String SUPPORT_LOG_DETAILED = "preference_support_detailed_logging";
		public final static String DOWNLOAD_OVER_WIFI_ONLY = "preference_download_on_wifi_only";
		public final static String PLAYBACK_KEEP_AWAKE = "preference_player_keep_awake";
	}
}
