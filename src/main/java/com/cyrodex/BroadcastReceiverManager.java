package com.cyrodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a set of receivers with their filters so they can all be unregistered and registered again
 * together through LocalBroadcastManager.
 */
public class BroadcastReceiverManager 
{	
	private Context _context;
	private HashMap<BroadcastReceiver, IntentFilter> _receivers;
	
	public BroadcastReceiverManager(Context context)
	{
		_context = context;
		_receivers = new HashMap<BroadcastReceiver, IntentFilter>(1);
	}
	
	/**
	 * Add a receiver and its filter to the list of receivers that the manager controls
	 * 
	 * @param receiver
	 * @param filter
	 */
	public void add(BroadcastReceiver receiver, IntentFilter filter)
	{
		// A receiver already added keeps one entry; its filter is replaced by the new one.
		_receivers.put(receiver, filter);
	}

	/**
	 * Add a receiver to the list of receivers that the manager controls
	 * @param receiver
	 * @param category
	 * @param action
	 */
	public void add(BroadcastReceiver receiver, String category, String action)
	{
		IntentFilter filter = new IntentFilter();
		filter.addCategory(category);
		filter.addAction(action);

		add(receiver, filter);
	}
	
	/**
	 * Unregister all the receivers added to it
	 * This is typically used when the associated activity goes onPause only
	 */
	public void pause()
	{
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(_context);
		// Unregisters every receiver held, whether or not it is currently registered, so calls
		// should pair with resume.
		for(Map.Entry<BroadcastReceiver, IntentFilter> entry : _receivers.entrySet())
		{
			manager.unregisterReceiver(entry.getKey());
		}
	}
	
	/**
	 * Register all the receivers added to it
	 * This is typically used when the associated activity goes onResume only
	 */
	public void resume()
	{
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(_context);
		// Entries stay in the map after pause, so each resume registers the same receivers again.
		for(Map.Entry<BroadcastReceiver, IntentFilter> entry : _receivers.entrySet())
		{
			manager.registerReceiver(entry.getKey(), entry.getValue());
		}
	}
}
