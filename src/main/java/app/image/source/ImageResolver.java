/*
 * Looks up images by path, first in a weak cache and then in the registered sources in the order
 * they were added. The first non-null result wins, and it is stored in the cache only when its
 * source reports itself cacheable. keyOf maps an image back to its cache key. Only a non-empty
 * path is ever looked up.
 */
package app.image.source;

import app.scanner.Preconditions;
import app.util.Services;
import app.util.StringUtils;

import java.util.ArrayList;

public class ImageResolver<T> {
	public static interface ImageSource<T> {
		T load(String path);
		boolean isCacheable();
	}
	
	public ImageResolver(WeakImageCache<T> cache) {
		Preconditions.checkNotNull(cache);
		this.cache = cache;
		this.sources = new ArrayList<ImageSource<T>>();
	}
	public ImageResolver(WeakImageCache<T> cache, ImageSource<T> source) { this(cache); addSource(source); }
	public final void addSource(final ImageSource<T> source) {sources.add(source);}
	public String keyOf(T image) { if(image==null) return null; else return cache.keyOf(image);}
	/**
	 * Unlike resolve, a miss falls back to the default source, which is called with a null path.
	 */
	public T resolveOrDefault(String path, ImageSource<T> defaultIcon) {
		Preconditions.checkNotNull(defaultIcon);
		if(StringUtils.isEmpty(path)) return null;
		T e = resolve(path);
		return e == null ? defaultIcon.load(null) : e;
	}
	
	public T resolve(String path) {
		if(StringUtils.isEmpty(path)) return null;
		T cachedEntry = cache.load(path);
		Services.fileOptions.logError(2, String.format("Resolver : Image %s fetched from cache:: %s ", path,cachedEntry!=null), null); 
		if(cachedEntry != null) return cachedEntry;
		if(sources == null) return cachedEntry;
		else {
			for(ImageSource<T> source : sources) {
				final T entry = source.load(path);
				if(entry != null) {
					// Only cacheable sources are stored, so a WebBitmapSource left non-cacheable
					// is downloaded again on every resolve.
					if(source.isCacheable()) cache.put(path, entry);
					return entry;
				}
			}
		}
		return null;
	}
	private final ArrayList<ImageSource<T>> sources;
	private final WeakImageCache<T> cache;
}
