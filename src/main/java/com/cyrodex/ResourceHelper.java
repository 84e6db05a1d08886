/*
 * Looks up a string resource by name at runtime and caches each name's identifier, including 0 for
 * unknown names, so repeat lookups skip getIdentifier; returns null when the name has no string
 * resource.
 */
package com.cyrodex;

import android.content.Context;

import java.util.HashMap;

public class ResourceHelper 
{
	private static HashMap<String, Integer> _stringKeysToIdentifiers;
	
	public static String readStringByName(Context context, String name)
	{
		int identifier=0;
		
		if(_stringKeysToIdentifiers == null)
			_stringKeysToIdentifiers = new HashMap<String, Integer>(10);
		
		if(!_stringKeysToIdentifiers.containsKey(name))
		{
			identifier = context.getResources().getIdentifier(name,  "string", context.getApplicationInfo().packageName);
			_stringKeysToIdentifiers.put(name, identifier);
		}
		else
		{
			identifier = _stringKeysToIdentifiers.get(name);
		}
		
		return identifier == 0 ? null : context.getString(identifier);
	}
}
