/*
 * Button that draws an optional bitmap, then an optional rounded border, then its normal text on
 * top. The background is chosen from a border flag and a stored background colour. Without a
 * colour it is a stroked border shape or nothing; with a colour it is a state-list drawable tinted
 * by that colour. While no colour is set, the touch handler swaps in a pressed drawable on down
 * and restores the normal background on up, on cancel, or when a move leaves the view. Image
 * sizing and placement use the same placement codes and density scaling as the plain image view.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.DpUtils;

public class DSIImageButton extends AppCompatButton {
	/**
	 * Placement codes as in onDraw: 0 centre, 1 fill, 2 upper left, 3 upper right, 4 lower left, 5
	 * lower right; any other value is upper left.
	 */
	private int placement = 0;
	private double density = 1.0;
	private int densityDpi = 160;
	private Drawable image = null;
	private boolean hasBorder = true;
	private int borderColor = Color.WHITE;
	/**
	 * Zero means no colour. The colour takes effect only when applyBorderBackground or
	 * applyNoBorderBackground next runs; while it is zero, onTouchEvent manages the pressed look
	 * itself.
	 */
	private int backgroundColor;
	/**
	 * Border width in dp, converted to pixels both for the background stroke and for the path
	 * border in onDraw.
	 */
	private int borderThickness = 1;
	
	/**
	 * Reused on every onDraw instead of being allocated per frame.
	 */
	private final Paint borderPaint = new Paint();
	private final Rect visibleRect = new Rect();
	private final Path roundPath = new Path();
	
	public DSIImageButton(Context context, boolean useBorder) {
		super(context);
		// setBackgroundColor cannot have run yet, so backgroundColor is still 0 and the plain
		// border or no-border branch is taken.
		if (useBorder) {
			applyBorderBackground();
		} else {
			applyNoBorderBackground();
		}
		// Padding is in raw pixels and varies with the density bucket; onDraw clips and places the
		// image inside it.
		this.setScaleMetrics(context);
		this.setTextColor(Color.BLACK);
	}

	/**
	 * Placement 1 fits the padded area; any other placement uses intrinsic size times density,
	 * e.g. a 40x40 bitmap at density 1.5 gets 60x60.
	 */
	private void sizeDrawable(Drawable drawable, int placement) {
		Rect rect;
		
		if (drawable != null) {
			rect = drawable.getBounds();
			if (placement == 1) {
				int height = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
				int width =  this.getWidth() - this.getPaddingRight() - this.getPaddingLeft();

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
	 * Apply a color tint to the background drawable for button states without changing all the individual assets
	 */
	private void applyBackgroundTint() {
		// MULTIPLY scales each background pixel by the colour, so white areas take the colour and
		// darker areas stay darker. mutate keeps the filter from reaching other users of the same
		// resource.
		PorterDuffColorFilter filter = new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
		getBackground().mutate().setColorFilter(filter);
	}
	
	/**
	 * Sets the state list background matching the border setting.
	 * Used when a background color is set; it is then tinted with that color.
	 */
	public void applyStateBackground() {
		// The tint applied afterwards filters whatever getBackground returns, so this must run
		// first.
		if (hasBorder) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_button_border));
		} else {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_button_no_border));
		}
	}
	
	
	public void applyBorderBackground() {
		this.hasBorder = true;
		if (backgroundColor == 0) {
			// mutate lets the stroke change affect only this button. Thickness converts from dp;
			// zero or negative thickness falls back to a 1 pixel stroke.
			GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.border).mutate();
			drawable.setStroke(borderThickness > 0 ? DpUtils.dpToPx(borderThickness) : 1, borderColor);
			setBackground(drawable);
		} else {
			applyStateBackground();
			applyBackgroundTint();
		}
	}

	public void applyNoBorderBackground() {
		this.hasBorder = false;
		if (backgroundColor == 0) {
			this.setBackgroundDrawable(null);
		} else {
			applyStateBackground();
			applyBackgroundTint();
		}
	}
	
	// ********************************************************************************************
	// -- Not-Supported methods
	// ********************************************************************************************

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// DO NOT USE !!!!!!!!!!!!!!!!
	}

	/**
	 * Compound drawables are ignored; the only image shown is the one from setImage, drawn in
	 * onDraw.
	 */
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
		// DO NOT USE !!!!!!!!!!!!!!!!
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// DO NOT USE !!!!!!!!!!!!!!!!
	}


	// ********************************************************************************************
	// -- Protected methods
	// ********************************************************************************************
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The image part is skipped when no bitmap is set, but the border and text are still
		// drawn.
		if (image != null) {
			Rect rect;
			int scrollX = this.getScrollX();
			int scrollY = this.getScrollY();
			int imageHeight;
			int imageWidth;
			int x;
			int y;
			
			this.sizeDrawable(this.image, this.placement);
			rect = this.image.getBounds();
			imageHeight = rect.bottom - rect.top;
			imageWidth = rect.right - rect.left;

			// Clip the image to the non-padded area. The restore below lifts the clip, so the
			// border and the text drawn after the image are not bounded by it.
			canvas.save();
			canvas.clipRect(scrollX + this.getPaddingLeft(), scrollY + this.getPaddingTop(), scrollX + this.getWidth() - this.getPaddingRight(), scrollY + this.getHeight() - this.getPaddingBottom());

			switch(this.placement) {
			case 0:	// Center the image
				// Example: view 100 wide, padding 7 on each side, image 40 wide gives x = 7 +
				// ((100 - 7 - 7) - 40) / 2 = 30.
				x = this.getScrollX() + this.getPaddingLeft() + ((((this.getRight() - this.getLeft()) - this.getPaddingRight() - this.getPaddingLeft()) - imageWidth) / 2);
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
			
			canvas.translate(x, y);

			// Gray out the image when disabled, otherwise tint it with the background color if one is set
			if (!this.isEnabled()) {
				// A disabled button shows the image multiplied by gray, which darkens it.
				image.setColorFilter(Color.parseColor("gray"), PorterDuff.Mode.MULTIPLY);
			} else{
				if (backgroundColor != 0) {
					// DST_OVER paints the colour behind the image, so transparent bitmap areas
					// show the colour and opaque pixels are unchanged.
					image.setColorFilter(backgroundColor,  PorterDuff.Mode.DST_OVER);
				} else {
					image.clearColorFilter();
				}
			}
			image.draw(canvas);
			canvas.restore();
		}

		// The path border is drawn only above 1 dp; at 1 dp the stroke in the background drawable
		// is the only border. It follows the visible rect with 10 pixel corner radii and is drawn
		// after the image, outside the image clip.
		if (hasBorder && borderThickness > 1) {
			getLocalVisibleRect(visibleRect);
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(DpUtils.dpToPx(borderThickness));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setDither(true);
			borderPaint.setAntiAlias(true);
			roundPath.reset();
			roundPath.addRoundRect(new RectF(visibleRect), 10.0f, 10.0f, Path.Direction.CW);
			canvas.drawPath(roundPath, borderPaint);
		}
		// Called last so the button text lands on top of the image and border.
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a background colour set, the tinted state-list background is left to show pressed
		// states.
		if (backgroundColor == 0) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (this.hasBorder) {
					this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_default_pressed));
				} else {
					this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_default_pressed_no_bdr));
				}
				System.out.println("Touch Called");
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (this.hasBorder) {
					applyBorderBackground();
				} else {
					applyNoBorderBackground();
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Raw coordinates are screen-relative, which matches getLocationOnScreen in
				// isPointInView.
				if (!isPointInView(event.getRawX(), event.getRawY(), this)) {
					if (this.hasBorder) {
						applyBorderBackground();
					} else {
						applyNoBorderBackground();
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}
	// ********************************************************************************************
	// -- Public methods
	// ********************************************************************************************
	
	@Override
	public void setBackgroundColor(int color) {
		// Stores the colour only. It neither calls the superclass nor redraws; see the
		// backgroundColor field.
		backgroundColor = color;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		invalidate();
	}
	
	public void setBorderThickness(int thickness) {
		// Only the path border in onDraw picks up the new width right away; the background stroke
		// keeps its old width until applyBorderBackground runs again.
		borderThickness = thickness;
		invalidate();
	}
	public void setImage(Bitmap bitmap) {
		if (this.image != null) {
			this.image.setCallback(null);
			this.image = null;
			this.invalidate();
		}
		if (bitmap != null) {
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			this.image = new BitmapDrawable(bitmap);
			this.image.setBounds(0, 0, this.image.getIntrinsicWidth(), this.image.getIntrinsicHeight());
			this.image.setCallback(this);
			// With a border, the background becomes the plain border resource, without the custom
			// stroke width or colour from applyBorderBackground.
			if (hasBorder) {
				this.setBackgroundResource(R.drawable.border);
			}
			
			this.invalidate();
			this.requestLayout();
		}
	}

	public void setPlacement(int placement) {
		if (this.placement != placement) {
			this.placement = placement;
			this.invalidate();
			this.requestLayout();
		}
	}
	
	protected void setScaleMetrics(Context context) {
		this.density = context.getResources().getDisplayMetrics().density;
		this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		
		// 120 dpi gets padding 4,2,4,6, 160 dpi gets 7,4,7,9, and every other density gets
		// 9,5,9,12 (left, top, right, bottom).
		if (this.densityDpi == 120) {
			this.setPadding(4, 2, 4, 6); 
		} else if (this.densityDpi == 160) {
			this.setPadding(7, 4, 7, 9);
		} else {
			this.setPadding(9, 5, 9, 12);
		}
	}
	
	/**
	 * Checks whether a screen point lies strictly inside the view's on-screen bounds
	 * @param x touch x location
	 * @param y touch y location
	 * @param nestedView view to check against
	 * @return true if point is within the view's location/boundaries
	 */
	private boolean isPointInView(float x, float y, View nestedView) {
		int nestedViewLocation[] = new int[2];
		
		nestedView.getLocationOnScreen(nestedViewLocation);
		int left = nestedViewLocation[0];
		int top = nestedViewLocation[1];
		int right = left + nestedView.getWidth();
		int bottom = top + nestedView.getHeight();
		
		// The comparisons are strict, so a point exactly on an edge counts as outside and restores
		// the normal background during a move.
		return	x > left && x < right &&
				y > top && y < bottom;
	}
}
