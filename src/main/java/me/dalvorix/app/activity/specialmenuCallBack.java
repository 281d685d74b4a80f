/*
 * Callback for a special menu: submenu events by int, and drawing on a Canvas.
 */
package me.dalvorix.app.activity;

import android.graphics.Canvas;

public abstract interface specialmenuCallBack
{
  public abstract void subMenuEvent(int paramInt);
  
  public abstract void onDraw(Canvas paramCanvas);
}
