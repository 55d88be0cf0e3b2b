/*
 * Scrolls a PagedContainer to a page or to a pixel offset, taken from the `page` or `pixel`
 * attribute. A page may be `next`, `prev` or a 1-based number, and `page` wins over `pixel` when
 * both are present. The scroll is posted to the UI thread through ScrollRunnable, the child for
 * the chosen page is loaded, and the action completes without waiting for the scroll to finish.
 */
package com.obsavio.android.action;

import android.app.Activity;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.PagedContainer;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class ScrollAction extends Action {

	public ScrollAction(ActionManager actionManager, Action parent, Map<String, String> attrs) {
		super(actionManager, parent, attrs);
	}

	@Override
	public void run2(Container container) {
		applyAttributes();

		Container targetContainer = container;
		String target = "";
		if (properties.hasAttribute("target")) {
			target = properties.getString("target", container);
			// A named target is looked up from the action's own container, not from the container
			// passed in.
			targetContainer = getContainer().findContainer(target);
		}

		final boolean isPagedContainer = (targetContainer instanceof PagedContainer);
		if (!isPagedContainer) {
			complete(container);
			Logger2.warn("Scroll", "Target of scroll tag (%s - evaluated to %s) is not scrollable.",
						 target, targetContainer);
			return;
		}

		final PagedContainer pagedContainer = (PagedContainer) targetContainer;

		int currentPage = pagedContainer.getPage();
		// -1 means no page or pixel was given; ScrollRunnable skips any value left at -1.
		int page = -1;
		int pixel = -1;
		if (properties.hasAttribute("page")) {
			String pageAttribute = properties.getString("page", container);
			if ("next".equalsIgnoreCase(pageAttribute)) {
				page = currentPage + 1;
			}
			else if ("prev".equalsIgnoreCase(pageAttribute)) {
				page = currentPage - 1;
			}
			else {
				try {
					page = Integer.valueOf(pageAttribute);
				}
				catch (NumberFormatException got) {
					// A page value that is not a number falls back to the first page.
					page = 1;
					Logger2.warn("Scroll", "Invalid page attribute in scroll tag for target " +
								 target + " (" + pageAttribute + ").");
				}
			}
		}
		else if (properties.hasAttribute("pixel")) {
			String pixelAttribute = properties.getString("pixel", container);

			try {
				pixel = Math.round(Float.valueOf(pixelAttribute));
			}
			catch (Exception e) {
				Logger2.warn("Scroll", "Invalid pixel attribute in scroll tag for target " +
							 target + " (" + pixelAttribute + ").");
			}
		}

		// By default only short jumps are animated; for example from page 2, page 6 (4 away)
		// animates but page 8 (6 away) does not. An `animated` attribute overrides this.
		boolean animated = ((Math.abs(page - currentPage) < 5) ? true : false);
		if (properties.hasAttribute("animated")) {
			animated = properties.getBoolean("animated", container);
		}

		Activity activity = WireFragment.getCurrentActivity();
		activity.runOnUiThread(new ScrollRunnable(pagedContainer, page, pixel, animated));
		// Pages are 1-based, so page 3 loads child index 2. Pages outside 1 to the child count
		// load nothing.
		if (pagedContainer.getChildList() != null && pagedContainer.getChildList().size() > 0
				&& page <= pagedContainer.getChildList().size() && page >= 1) {
			Container childContainer = (Container) pagedContainer.getChildList().get(page - 1);
			ApplicationContext.getInstance().getWire().loadContainer(childContainer);
		}

		// The action completes right after posting the scroll, not after the scroll ends.
		complete(container);
	}

	/**
	 * Runs on the UI thread. It sets the page when one was given, and otherwise scrolls to the pixel
	 * offset when one was given.
	 */
	class ScrollRunnable implements Runnable {
		/**
		 * Values are fixed at construction so the UI thread sees the same page, pixel and
		 * animation choice that were computed in run2.
		 */
		final PagedContainer target;
		final int page;
		final int pixel;
		final boolean animated;

		ScrollRunnable(PagedContainer target, int page, int pixel, boolean animated) {
			this.target = target;
			this.page = page;
			this.pixel = pixel;
			this.animated = animated;
		}

		public void run() {
			if (this.page != -1) {
				this.target.setPageAnimated(this.page, this.animated);
			}
			else if (this.pixel != -1) {
				this.target.scrollToOffset(this.pixel, this.animated);
			}
		}
	}
}
