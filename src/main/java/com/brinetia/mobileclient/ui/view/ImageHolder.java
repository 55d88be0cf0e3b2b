/*
 * Holds a bitmap together with a width that callers set on their own, since the constructor sets
 * only the bitmap. Every holder reports FIT_CENTER as its scale type, whatever its bitmap or
 * width.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageHolder
{
  private Bitmap bitmap = null;
  private int width;
  
  public ImageHolder(Context context, Bitmap bitmap)
  {
    setBitmap(bitmap);
  }
  
  public Bitmap getBitmap()
  {
    return this.bitmap;
  }
  
  public int getWidth()
  {
    return this.width;
  }
  
  public ImageView.ScaleType getScaleType()
  {
    return ImageView.ScaleType.FIT_CENTER;
  }
  
  public void setBitmap(Bitmap bitmap)
  {
    this.bitmap = bitmap;
  }
  
  /**
   * The width defaults to 0 until it is set.
   */
  public void setWidth(int width)
  {
    this.width = width;
  }
}
