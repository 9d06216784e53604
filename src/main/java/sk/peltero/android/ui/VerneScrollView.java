/*
 * Extends ScrollView so one optional VerneScrollViewListener is told of each onScrollChanged call,
 * with the new and old left and top offsets; with no listener set, scrolling behaves as in a plain
 * ScrollView.
 */
package sk.peltero.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Customized scrollview with scroll listener
 * */
public class VerneScrollView extends ScrollView
{
   //scroll listener
   private VerneScrollViewListener verneScrollViewListener = null;

   public VerneScrollView(Context context)
   {
      super(context);
   }

   public VerneScrollView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   public VerneScrollView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   /**
    * Sets the scroll listener
    *
    * @param verneScrollViewListener
    */
   public void setVerneScrollViewListener(VerneScrollViewListener verneScrollViewListener)
   {
      // Replaces any earlier listener; passing null stops the notifications.
      this.verneScrollViewListener = verneScrollViewListener;
   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt)
   {
      // The superclass runs its own scroll handling before the listener is told of the change.
      super.onScrollChanged(l, t, oldl, oldt);
      if (verneScrollViewListener != null)
      {
         verneScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
      }
   }
}
