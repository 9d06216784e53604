/*
 * A plain ViewFlipper subclass that only passes its constructors through.
 */
package sk.peltero.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The slide show's flipper, filled with the hotel photos by BackgroundTaskHotelImage.
 */
public class VerneViewFlipper extends ViewFlipper
{
   public VerneViewFlipper(Context context)
   {
      super(context);
   }

   /**
    * This is the constructor that layout inflation calls, with the view's XML attributes.
    */
   public VerneViewFlipper(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
}
