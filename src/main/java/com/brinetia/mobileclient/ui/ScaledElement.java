/*
 * Maps an element's reference-space bounds onto the current input size and back again.
 * setInputSize takes a reference size from the form item, derives horizontal and vertical scale
 * factors, and calls updateBounds. updateBounds scales the element's centre by those factors, and
 * its size by them or, for locked items, by their smaller value. The position and size setters
 * change the scaled bounds and divide the scale back out, so edits carry into the reference bounds
 * and survive the next rescale. minHeight sets a floor on the height that is set and reported.
 */
package com.brinetia.mobileclient.ui;

import app.flow.step.FormItem;
import app.flow.step.ItemBase;
import app.flow.step.ViewSettings;

public class ScaledElement {
	public static class Size {
		public int width;
		public int height;

		public Size() {
			this(0, 0);
		}

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		private Size(android.util.Size src) {
			this(src.getWidth(), src.getHeight());
		}
	}

	public static class Bounds {
		public int left;
		public int top;
		public int width;
		public int height;

		Bounds() {
			this(0, 0, 0, 0);
		}

		Bounds(int left, int top, int width, int height) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}
	}

	private Bounds originalBounds;
	private String name;
	private boolean visible;
	private boolean enabled;
	private Size originalSize = new Size();
	private Size inputSize = new Size();
	private ViewSettings.Scope scaleMode;
	private Bounds bounds = new Bounds();
	private boolean uniformScale;
	private int minHeight;
	private double scaleY = 0;
	private double scaleX = 0;

	public ScaledElement(ViewSettings orig, ItemBase item, int minHeight) {
		this.originalBounds = new Bounds(orig.left, orig.top, orig.width, orig.height);
		this.visible = orig.visible;
		this.enabled = orig.enabled;
		this.scaleMode = orig.scope;
		this.uniformScale = item.locked;
		this.minHeight = minHeight;
		this.name = item.name;
	}

	// Debug output is disabled.
	private static void log(String fmt, Object... args) {
	}

	/**
	 * For an original 100x40 box at left 50, top 20, with scaleX 2 and scaleY 1.5, unlocked: width
	 * 200, height 60, left (50+50)*2-100 = 100, top (20+20)*1.5-30 = 30. Locked, both sizes use
	 * 1.5, giving width 150 and left 125, so the box stays centred on its scaled centre.
	 */
	private void updateBounds() {
		double sX = getWidthScale();
		double sY = getHeightScale();
		int height = (int) (originalBounds.height * sY);
		int width = (int) (originalBounds.width * sX);
		int left = (int) ((originalBounds.left + (originalBounds.width / 2.0)) * scaleX - (width / 2.0));
		int top = (int) ((originalBounds.top + (originalBounds.height / 2.0)) * scaleY - (height / 2.0));
		bounds = new Bounds(left, top, width, height);
		log(
				"",
				name, sX, sY,
				originalBounds.height, sY, height,
				originalBounds.width, sX, width,
				originalBounds.left, originalBounds.width, scaleX, width, left,
				originalBounds.top, originalBounds.height, scaleY, height, top
		);
	}

	private double getHeightScale() {
		return uniformScale ? Math.min(scaleX, scaleY) : scaleY;
	}

	private double getWidthScale() {
		return uniformScale ? Math.min(scaleX, scaleY) : scaleX;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getTop() {
		return bounds.top;
	}

	/**
	 * Inverts updateBounds for the top edge. With height 60, scaleY 1.5 and original height 40, a
	 * new top of 30 gives (30+30)/1.5-20 = 20. A zero scale leaves the reference top unchanged.
	 */
	public boolean setTop(int value) {
		boolean modified = value != bounds.top;
		if (modified) {
			bounds.top = value;
			if (scaleY != 0) {
				originalBounds.top = (int) (((value + (bounds.height / 2.0)) / scaleY) - (originalBounds.height / 2.0));
			}
			log(
					"%s Set Top=%d Original Top:(%d+(%d/2))/%1.3f-(%d/2)=%d\n",
					name, value, value, bounds.height, scaleY, originalBounds.height, originalBounds.top
			);
		}
		return modified;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setInputSize(Size size, FormItem fitem, boolean isLandscape, boolean isParentScale) {
		if (size.width > 0 && size.height > 0) {
			// The reference size is fixed on the first call that has a usable size and form item,
			// and later calls keep it.
			if (originalSize.width == 0 && originalSize.height == 0 && fitem != null) {
				switch (scaleMode) {
					case Platform:
						originalSize = new Size(fitem.getPortraitSize());
						break;
					case Base:
						originalSize = new Size(fitem.getSizeGuide());
						break;
					case View:
						originalSize = new Size(fitem.getSize(isParentScale ? 1 : 2));
						break;
				}
			}
			log(
					"%s scaling from %d x %d to %d x %d\n",
					name, originalSize.width, originalSize.height, size.width, size.height
			);
			if (originalSize.width > 0 && originalSize.height > 0) {
				double prevScaleY = scaleY;
				// The vertical scale stays 1 unless landscape, so only landscape stretches tops
				// and heights.
				scaleY = 1;
				if (isLandscape) {
					scaleY = size.height / (double) originalSize.height;
				}
				// Bounds are rebuilt only when the input size or vertical scale changes, so setter
				// edits survive repeated calls with the same size.
				if (size.width != inputSize.width || size.height != inputSize.height || scaleY != prevScaleY) {
					inputSize = size;
					scaleX = inputSize.width / (double) originalSize.width;
					updateBounds();
				}
			}
		} else {
			// A non-positive dimension zeroes both scales, which makes the setters skip
			// back-computing the reference bounds.
			inputSize.height = 0;
			inputSize.width = 0;
			scaleX = scaleY = 0;
		}
	}

	public int getLeft() {
		return bounds.left;
	}

	public boolean setMinHeight(int newMinHeight) {
		boolean modified = minHeight != newMinHeight;
		if (modified) {
			minHeight = newMinHeight;
		}
		return modified;
	}

	/**
	 * Negative widths are clamped to zero. The reference width is recovered with the same factor
	 * updateBounds used, so 150 at a locked factor of 1.5 gives 100.
	 */
	public boolean setWidth(int value) {
		boolean modified;
		if (value < 0) {
			value = 0;
		}
		modified = value != bounds.width;
		if (modified) {
			bounds.width = value;
			double sX = getWidthScale();
			if (sX != 0) {
				originalBounds.width = (int) (value / sX);
			}
			log(
					"%s Set Width=%d Original Width:%d/%1.3f=%d\n",
					name, value, value, sX, originalBounds.width
			);
		}
		return modified;
	}

	public boolean setLeft(int value) {
		boolean modified = value != bounds.left;
		if (modified) {
			bounds.left = value;
			if (scaleX != 0) {
				originalBounds.left = (int) (((value + (bounds.width / 2.0)) / scaleX) - (originalBounds.width / 2.0));
			}
			log(
					"%s Set Left=%d Original Left:(%d+(%d/2))/%1.3f-(%d/2)=%d\n",
					name, value, value, bounds.width, scaleX, originalBounds.width, originalBounds.left
			);
		}
		return modified;
	}

	public int getWidth() {
		return bounds.width;
	}

	/**
	 * Reports at least minHeight even when the scaled height is smaller. setMinHeight does not
	 * rebuild the bounds.
	 */
	public int getHeight() {
		return Math.max(bounds.height, minHeight);
	}

	public boolean setHeight(int value) {
		boolean modified;
		if (value < minHeight) {
			value = minHeight;
		}
		modified = value != bounds.height;
		if (modified) {
			bounds.height = value;
			double sY = getHeightScale();
			if (sY != 0) {
				originalBounds.height = (int) (value / sY);
			}
			log(
					"%s Set Height=%d Original Height:%d/%1.3f=%d\n",
					name, value, value, sY, originalBounds.height
			);
		}
		return modified;
	}
}
