/*
 * Contract for a container that pages through child containers, moving by page or pixel offset
 * with optional animation and taking scroll-position and scroll-end callbacks.
 */
package com.obsavio.android.container;

import java.util.List;

public interface PagedContainer {
	void addChild(Container container);
	
	void removeChild(Container container);
	
	public List<Container> getChildList();
	
	public int getPage();
	

	void onScrollPositionChanged(int position);
	
	void setPageAnimated(int newPage, boolean isAnimated);
	
	void onScrollEnded(int position);

	void scrollToOffset(int offset, boolean isAnimated);
	

}
