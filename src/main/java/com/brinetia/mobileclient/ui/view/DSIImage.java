/*
 * Draws one bitmap inside a view by hand, bypassing the image view's own drawable. A bitmap passed
 * to setImageBitmap is wrapped in a drawable held in a field. onDraw then sizes that drawable,
 * either to the padded view area or to its pixel size times the screen density, and positions it
 * by the placement code set through setPlacement. A new bitmap or a changed placement invalidates
 * the view and requests layout, so the next draw uses the new values.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

public class DSIImage extends AppCompatImageView {
	/**
	 * Placement code read by onDraw: 0 centres, 1 stretches to fill, 2 is upper left, 3 is upper
	 * right, 4 is lower left and 5 is lower right; any other value falls to the upper-left
	 * default.
	 */
	private int placement = 0;
	/**
	 * Display density factor, used to scale the drawable's intrinsic size in sizeDrawable.
	 */
	private double density = 1.0;
	private int densityDpi = 160;
	private Drawable image = null;
	
	public DSIImage(Context context) {
		super(context);

		this.setScaleMetrics(context);
	}

	/**
	 * Runs on every draw. Placement 1 sizes the bounds to the view minus padding; any other
	 * placement uses intrinsic size times density, so a 100x50 bitmap at density 2.0 gets 200x100.
	 * Only the right and bottom edges are compared, which is enough because bounds are always set
	 * from 0,0.
	 */
	private void sizeDrawable(Drawable drawable, int placement) {
		Rect rect;
		
		if (drawable != null) {
			rect = drawable.getBounds();
			if (placement == 1) {
				int height = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
				int width =  this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
				
				if (rect.bottom != height || rect.right != width) {
					drawable.setBounds(0, 0, width, height);
				}
			} else {
				int height = (int) (drawable.getIntrinsicHeight() * this.density);
				int width = (int) (drawable.getIntrinsicWidth() * this.density);
				
				if (rect.bottom != height || rect.right != width) {
					drawable.setBounds(0, 0, width, height);
				}
			}
		}		
	}
	
	/**
	 * Drawables set through the image view API are ignored; onDraw shows only the drawable built
	 * from setImageBitmap.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// DO NOT USE !!!!!!!!!!!!!!!!
	}
	
	private void setImage(Bitmap bitmap) {
		// Detaching the old drawable's callback stops it from invalidating this view. A null
		// bitmap clears the image without invalidating.
		if (this.image != null) {
			this.image.setCallback(null);
			this.image = null;
		}
		if (bitmap != null) {
			// Marking the bitmap at the default 160 dpi makes the drawable's intrinsic size equal
			// its pixel size, so density is applied once, in sizeDrawable.
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			this.image = new BitmapDrawable(bitmap);
			this.image.setBounds(0, 0, this.image.getIntrinsicWidth(), this.image.getIntrinsicHeight());
			this.image.setCallback(this);

			this.invalidate();
			this.requestLayout();
		}
	}
	
	private void setScaleMetrics(Context context) {
		this.density = context.getResources().getDisplayMetrics().density;
		this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;

		if (this.densityDpi == 120) {
			this.setPadding(0, 0, 0, 0);
		} else if (this.densityDpi == 160) {
        	this.setPadding(0, 0, 0, 0);
        } else {
        	this.setPadding(0, 0, 0, 0);
        }
	}
	
	// ********************************************************************************************
	// -- Protected methods
	// ********************************************************************************************
	
	@Override
	protected void onDraw(Canvas canvas) {
		// With no bitmap nothing is drawn, and super.onDraw is never called.
		if (this.image != null) {
			Rect rect;
			int scrollX = this.getScrollX();
			int scrollY = this.getScrollY();
			int imageHeight;
			int imageWidth;
			int x;
			int y;
			
			this.setBackgroundColor(Color.TRANSPARENT);

			this.sizeDrawable(this.image, this.placement);
			rect = this.image.getBounds();
			imageHeight = rect.bottom - rect.top;
			imageWidth = rect.right - rect.left;
			
			// Clip drawing to only the non-padded area
			canvas.clipRect(scrollX + this.getPaddingLeft(), scrollY + this.getPaddingTop(), scrollX + this.getWidth() - this.getPaddingRight(), scrollY + this.getHeight() - this.getPaddingBottom());

			switch(this.placement) {
			case 0:	// Center the image
				// Example: a view 100 wide with no padding and a 40 wide image gives x = (100 -
				// 40) / 2 = 30.
				x = this.getScrollX() + this.getPaddingLeft() + (((this.getRight() - this.getLeft()) - this.getPaddingRight() - imageWidth) / 2);
				y = this.getScrollY() + this.getPaddingTop() + ((((this.getBottom() - this.getTop()) - this.getPaddingBottom() -  this.getPaddingTop()) - imageHeight) / 2);
		        break;
			case 1:  // Expand image to fill View
				x = this.getScrollX() + this.getPaddingLeft();
				y = this.getScrollY() + this.getPaddingTop();
				break;
			case 2:  // Left
				x = this.getScrollX() + this.getPaddingLeft();
				y = this.getScrollY() + this.getPaddingTop();
				break;
			case 3:  // Right
				// Right-aligned: x is the view width minus right padding minus image width, e.g.
				// 100 - 0 - 40 = 60.
				x = this.getScrollX() + this.getRight() - this.getLeft() - this.getPaddingRight() - imageWidth;
				y = this.getScrollY() + this.getPaddingTop();
				break;
			case 4:  // Lower Left
				x = this.getScrollX() + this.getPaddingLeft();
				y = this.getScrollY() + this.getBottom() - this.getTop() - this.getPaddingBottom() - imageHeight;
				break;
			case 5:  // Lower Right
				x = this.getScrollX() + this.getRight() - this.getLeft() - this.getPaddingRight() - imageWidth;
				y = this.getScrollY() + this.getBottom() - this.getTop() - this.getPaddingBottom() - imageHeight;
				break;
			default: // Upper Left
				x = this.getScrollX() + this.getPaddingLeft();
				y = this.getScrollY() + this.getPaddingTop();
				break;
			}

			// The drawable's bounds start at 0,0, so translating moves it to x,y; restore removes
			// the translation.
			canvas.save();
			canvas.translate(x, y);
			this.image.draw(canvas);
			canvas.restore();
		}
	}
	

	// ********************************************************************************************
	// -- Public methods
	// ********************************************************************************************
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		this.setImage(bitmap);
	}

	public void setPlacement(int placement) {
		if (this.placement != placement) {
			this.placement = placement;
			this.invalidate();
			this.requestLayout();
		}
	}
}
