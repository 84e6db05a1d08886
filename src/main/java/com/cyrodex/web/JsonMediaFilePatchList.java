/*
 * Looks up patched titles and orders for media files by identifier. A map built lazily from the
 * patches list speeds up the lookups.
 */
package com.cyrodex.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JsonMediaFilePatchList {

	private List<Patch> patches = new ArrayList<Patch>();
	private HashMap<String,Patch> _hashedPatches;
	
	private void InitialiseHash(){
		// The map is built once on first lookup, so later changes to patches are not seen. With
		// duplicate identifiers, the last one wins.
		if (_hashedPatches == null){
			_hashedPatches = new HashMap<String,Patch>(patches.size());
			for (Patch p : patches)
				_hashedPatches.put(p.identifier, p);
		}
	}

	public String getMediaFileTitle(String identifier) {
		InitialiseHash();
		return _hashedPatches.containsKey(identifier) ? _hashedPatches.get(identifier).title : null;
	}
	
	public int getMediaFileOrder(String identifier, int defaultOrder) {
		InitialiseHash();
		if (_hashedPatches.containsKey(identifier)){
			int order = _hashedPatches.get(identifier).order;
			// An order of 0 or below counts as unset; for example, an order of 0 returns
			// defaultOrder.
			if (order > 0) return order;
			else return defaultOrder;
		}
		else 
			return defaultOrder;
	}
	
	public static class Patch {
		public String identifier;
		public String title;
		public int order;
	}

}
