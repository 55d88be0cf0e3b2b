package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageHolder
{
  private Bitmap bitmap = null;
  private int position;
  
  public ImageHolder(Context context, Bitmap bitmap)
  {
    setBitmap(bitmap);
  }
  
  public Bitmap getBitmap()
  {
    return this.bitmap;
  }
  
  public int getPosition()
  {
    return this.position;
  }
  
  /**
   * Always FIT_CENTER, whatever the bitmap.
   */
  public ImageView.ScaleType getScaleType()
  {
    return ImageView.ScaleType.FIT_CENTER;
  }
  
  public void setBitmap(Bitmap bitmap)
  {
    this.bitmap = bitmap;
  }
  
  /**
   * The position defaults to 0 until it is set.
   */
  public void setPosition(int position)
  {
    this.position = position;
  }
}
