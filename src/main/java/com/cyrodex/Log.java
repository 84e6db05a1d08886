/*
 * Configures logback at runtime from one of two sources of the same file name: a copy in the app's
 * private files directory, whose presence means detailed logging is on, or the bundled asset.
 * turnOnDetailedLogging writes the detailed asset into the files directory with the log path
 * filled in, then reloads. turnOffDetailedLogging deletes that copy, clears the log file and
 * reloads. _logFilePath is only set while a configuration loads, so backupLog,
 * getDetailedLogFileSize and clearDetailedLogFile do nothing useful until loadConfig has run at
 * least once.
 */
package com.cyrodex;

import android.content.Context;
import android.widget.Toast;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log 
{
	private final static Logger _logger = LoggerFactory.getLogger(Log.class);
	private final static String LOG_CONFIG = "_logback.xml";
	private final static String LOG_CONFIG_DETAILED = "logback_detailed.xml";
	private static String _logFilePath;
	private static boolean _isDetailedLoggingEnabled;
	
	static
	{
		_logFilePath = null;
		_isDetailedLoggingEnabled = false;
	}
	
	public static boolean getIsDetailedLoggingEnabled()
	{
		return _isDetailedLoggingEnabled;
	}
	
	/**
	 * Picks the configuration source and records which one was chosen in
	 * _isDetailedLoggingEnabled, so the flag changes on every load.
	 */
	private static InputStream getLogConfiguration(Context context) throws IOException
	{
		InputStream inputStream;
		File userConfig = new File(context.getFilesDir(), LOG_CONFIG);
		if(userConfig.exists())
		{
			_isDetailedLoggingEnabled = true;
			_logger.info("log config coming from:{}", context.getFilesDir().getAbsolutePath());
			inputStream = context.openFileInput(LOG_CONFIG);
		}
		else
		{
			_isDetailedLoggingEnabled = false;
			inputStream = context.getAssets().open(LOG_CONFIG); 
		}
		return inputStream;
	}

	public static void turnOffDetailedLogging(Context context)
	{
		File logConfig = new File(context.getFilesDir(), Log.LOG_CONFIG);
		// The copy is deleted before the reloads, so they fall back to the bundled asset.
		if(logConfig.exists())
			logConfig.delete();
		
		clearDetailedLogFile(context);
		loadConfig(context);
	}

	public static void loadConfig(Context context)
	{
		// assume SLF4J is bound to logback in the current environment
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		try 
		{
			Log.workoutLogDirectory(context);
			JoranConfigurator configurator = new JoranConfigurator();
			
			configurator.setContext(lc);
			// Reset drops the existing appenders and loggers, so the new configuration replaces
			// the old one rather than adding to it.
			lc.reset(); // override default configuration
			configurator.doConfigure(Log.getLogConfiguration(context));
		} 
		catch (JoranException je) 
		{
			// StatusPrinter will handle this			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// Prints logback's status messages only if errors were recorded, which is how a swallowed
		// JoranException becomes visible.
		StatusPrinter.printIfErrorsOccured(lc);		
	}

	private static void workoutLogDirectory(Context context)
	{
		_logFilePath = new File( context.getFilesDir().getAbsolutePath(), "ssiw.log").getAbsolutePath();  
	}
	
	/**
	 * Returns false when no path is known yet or the file is absent; copy failures propagate as
	 * IOException.
	 */
	public static boolean backupLog(String toFilePath) throws IOException
	{
		boolean exists = false;
		if(_logFilePath != null)
		{
			File file = new File(_logFilePath);
			if(file.exists())
			{
				exists = true;
				IoHelper.copyFile(_logFilePath, toFilePath);
			}
		}
		return exists;
	}
	
	public static long getDetailedLogFileSize()
	{
		long size = 0;
		if(_logFilePath == null)
			return size;
		
		// File.length gives 0 for a missing file, so an absent log reports size 0.
		size = new File(_logFilePath).length();
		return size;
	}
	
	public static void clearDetailedLogFile(Context context)
	{
		if(_logFilePath == null)
			return;
		
		File logFile = new File(_logFilePath);
		logFile.delete();
		// Reloads after the delete so the appenders are rebuilt against the removed file.
		Log.loadConfig(context);
	}

	public static void turnOnDetailedLogging(Context context)
	{
		FileOutputStream fos = null;
		try
		{
			// A copy of LOG_CONFIG in the files directory is what getLogConfiguration treats as
			// detailed logging enabled.
			fos = context.openFileOutput(LOG_CONFIG, Context.MODE_WORLD_READABLE);
			String xml = IoHelper.readToEnd( context.getAssets().open(LOG_CONFIG_DETAILED) );
			
			Log.workoutLogDirectory(context);
			// The detailed asset is expected to contain the token SSIW_LOG_FILE, which becomes the
			// absolute log path.
			xml = xml.replace("SSIW_LOG_FILE", _logFilePath);
			
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(xml);
			osw.close();

			Log.loadConfig(context);
		}
		catch(Exception ex)
		{
			// Failures are logged, sent to the error reporter and shown to the user as a toast.
			_logger.error("Exception trying to turn on detailed logging",ex);
			SystemHelper.handleException(ex);
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		finally
		{
			try
			{
				if(fos != null)
					fos.close();
			}
			catch(Exception ex)
			{
				_logger.error("Exception trying to turn on detailed logging",ex);
			}
		}
	}
	
}
