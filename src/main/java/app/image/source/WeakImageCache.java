/*
 * Maps path keys to weakly held images, so a cached image can be garbage collected once nothing
 * else references it. Each put removes entries whose referent has been cleared. load returns null
 * for an absent or collected entry, and keyOf searches the values by identity.
 */
package app.image.source;

import app.scanner.Preconditions;
import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WeakImageCache<T> implements ImageResolver.ImageSource<T> {
	
	public WeakImageCache() {
		this(new HashMap<String,WeakReference<T>>());
	}
	public WeakImageCache(Map<String, WeakReference<T>> entries) {
		Preconditions.checkNotNull(entries);
		this.entries  = entries;
	}
	
	@Override
	public T load(String path) {
		if(StringUtils.isEmpty(path)) return null;
		WeakReference<T> ref = entries.get(path);
		return ref != null ? ref.get() : null;
	}
	public void put(String path, T image) {
		if(StringUtils.isEmpty(path)) return;
		if(image == null) return;
		entries.put(path, new WeakReference<T>(image));
		// Pruning walks the whole map, so each put costs time in proportion to the number of
		// entries.
		purgeCleared();
	}
	
	public void purgeCleared() {
		Iterator<Map.Entry<String, WeakReference<T>>> it = entries.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, WeakReference<T>> e = it.next();
			WeakReference<T> ref = e.getValue();
			if(ref ==  null || ref.get()==null)
				it.remove();
		}
	}
	/** The key corresponding to this image instance. Null if not found in cache */
	public String keyOf(T image) {
		if(image == null) return null;
		Iterator<Map.Entry<String,WeakReference<T>>> it = entries.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String,WeakReference<T>> e = it.next();
			WeakReference<T> ref = e.getValue();
			if(ref ==  null) return null;
			else if(ref.get() == image) return e.getKey();
		}
		return null;
	}

	/**
	 * Because this returns false, a resolver that uses the cache as a source does not copy its
	 * hits back into a cache.
	 */
	@Override
	public boolean isCacheable() {
		return false;
	}
	
	private final Map<String, WeakReference<T>> entries;	
}
