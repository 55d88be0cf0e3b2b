/*
 * Base for sources bound to one path string given at construction. Subclasses supply load, and
 * they report cacheable unless they override it.
 */
package app.image.source;

public abstract class PathImageSource<T> implements ImageResolver.ImageSource<T>{
	protected final String path;
	
	public PathImageSource(String path) {
		this.path = path;
	}
	
	@Override
	public boolean isCacheable() {
		return true;
	}

}
