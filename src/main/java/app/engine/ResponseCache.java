/*
 * Process-wide cache of AppDefinition values keyed by version, reached through getInstance. A
 * lookup miss inserts an empty placeholder entry that a later store fills, so lookup followed by
 * store is the expected order.
 */
package app.engine;

import app.util.IntHolder;
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.Date;
import java.util.Hashtable;

public class ResponseCache {
	private static ResponseCache instance;
	private Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();

	private ResponseCache() {

	}

	public static ResponseCache getInstance() {
		if (instance == null) {
			instance = new ResponseCache();
		}
		return instance;
	}

	/**
	 * A hit needs the entry's environment to equal the given one, or both to be empty. On a hit,
	 * iHits gets the entry's hits and outKey is filled only if empty. On a miss, including an
	 * environment mismatch, a placeholder with a null value, outKey's key and this environment
	 * replaces any entry for the version, and null is returned.
	 */
	public AppDefinition lookup(String version, String environment,
			IntHolder iHits, StringHolder outKey) {
		boolean found = false;
		AppDefinition retVal = null;
		iHits.value = 0;
		try {
			if (instance.cache.containsKey(version)) {
				CacheEntry te = instance.cache.get(version);
				if (!StringUtils.isEmpty(environment)) {
					found = environment.equals(te.environment);
				} else if (StringUtils.isEmpty(te.environment)) {
					found = true;
				}
				if (found) {
					te.setTimestamp(new Date());
					iHits.value = te.hits;
					retVal = te.value;
					if (retVal != null) {
						if (StringUtils.isEmpty(outKey.value)) {
							outKey.value = te.key;
						}
						te.incrementHits();
					}
				}
			}
			if (!found) {
				CacheEntry te = new CacheEntry(null, 0, new Date(),
						outKey.value, environment);
				instance.cache.put(version, te);
			}
		} catch (Exception ex) {
			retVal = null;
		}
		return retVal;
	}

	public void remove(String version) {
		if (instance.cache.containsKey(version)) {
			instance.cache.remove(version);
		}
	}

	public AppDefinition getValue(String version) {
		AppDefinition retVal = null;
		try {
			if (instance.cache.containsKey(version)) {
				CacheEntry te = instance.cache.get(version);
				retVal = te.value;
			}
		} catch (Exception ex) {
		}
		return retVal;
	}

	public void store(String version, AppDefinition value, String key,
			String environment) {
		// An existing entry's value, key and environment are set only while its value is null, so
		// store does not overwrite a stored definition.
		if (instance.cache.containsKey(version)) {
			CacheEntry te = instance.cache.get(version);
			if (te.value == null) {
				te.setValue(value);
				te.environment = environment;
				te.key = key;
			}
			te.incrementHits();
		} else {
			CacheEntry te = new CacheEntry(value, 1, new Date(), key,
					environment);
			instance.cache.put(version, te);
			// New entries record the definition's item count as their hits.
			te.setHits(value.items.size());
		}
	}

	public void touch(String key) {
		try {
			if (instance.cache.containsKey(key)) {
				instance.cache.get(key).recordAccessTime();
			}
		} catch (Exception ex) {
		}
	}

	public void setHits(String key, int hits) {
		try {
			if (instance.cache.containsKey(key)) {
				instance.cache.get(key).setHits(hits);
			}
		} catch (Exception ex) {
		}
	}

	public void clear() {
		try {
			instance.cache.clear();
		} catch (Exception ex) {
		}
	}

}
