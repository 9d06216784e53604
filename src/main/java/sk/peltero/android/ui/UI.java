package sk.peltero.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import sk.peltero.android.nodetree.NodeData;

/**
 * Helper class aimed to simplify manipulation with user interface elements.
 * */
public class UI
{
   /**
    * Only one of activity or view is ever set, depending on which constructor was used.
    */
   private Activity activity = null;
   private View view = null;

   /**
    * Creates new UI from activity, used to search for the ui elements when the Activity is used for display
    *
    * @param activity activity used for the object construction
    */
   public UI(Activity activity)
   {
      this.activity = activity;
   }

   /**
    * Creates new UI from view, used to search for the ui elements when the View is used for display
    *
    * @param view view used for the object construction
    */
   public UI(View view)
   {
      this.view = view;
   }

   /**
    * Sets text to a textview
    *
    * @param id ID of the textview
    * @param text text to be set
    */
   public void tv(int id, String text)
   {
      // The casts here and below throw ClassCastException if the id belongs to a view of another
      // type. A missing view is silently ignored.
      TextView textView = (TextView) findViewById(id);
      if (textView != null)
      {
         textView.setText(text);
      }
   }

   /**
    * Sets text to a textview
    *
    * @param id ID of the textview
    * @param text text to be set
    * @param font font of the textview
    */
   public void tv(int id, String text, Typeface font)
   {
      TextView textView = (TextView) findViewById(id);
      if (textView != null)
      {
         textView.setText(text);
         textView.setTypeface(font);
      }
   }

   /**
    * Sets text to a textview
    *
    * @param id ID of the textview
    * @param text text to be set
    * @param font font of the textview
    */
   public void tv(int id, Spanned text, Typeface font)
   {
      TextView textView = (TextView) findViewById(id);
      if (textView != null)
      {
         textView.setText(text);
         textView.setTypeface(font);
      }
   }

   /**
    * Sets font to a textview
    *
    * @param id ID of the textview
    * @param font font of the textview
    */
   public void tv(int id, Typeface font)
   {
      TextView textView = (TextView) findViewById(id);
      if (textView != null)
      {
         textView.setTypeface(font);
      }
   }

   /**
    * Sets font to edittext view
    *
    * @param id ID of the edittext
    * @param font font of the edittext
    */
   public void et(int id, Typeface font)
   {
      EditText edittext = (EditText) findViewById(id);
      if (edittext != null)
      {
         edittext.setTypeface(font);
      }
   }

   /**
    * Sets image to the imageview
    *
    * @param id ID of the imageview
    * @param source name of the image
    */
   public void iv(int id, String source)
   {
      ImageView iv = (ImageView) findViewById(id);
      // Needs the activity for resources, so on a UI built from a View this method never sets an
      // image.
      if (iv != null && activity != null)
      {
         // getIdentifier returns 0 when no drawable has this name, so an unknown name leaves the
         // current image in place.
         int resID = activity.getResources().getIdentifier(source, "drawable", activity.getPackageName());
         if (resID != 0)
         {
            iv.setImageDrawable(activity.getResources().getDrawable(resID));
         }
      }
   }

   /**
    * Sets bitmap to the imageview
    *
    * @param id ID of the imageview
    * @param bitmap bitmap to be set to the imageview
    */
   public void iv(int id, Bitmap bitmap)
   {
      ImageView iv = (ImageView) findViewById(id);
      if (iv != null && bitmap != null)
      {
         iv.setImageBitmap(bitmap);
      }
   }

   /**
    * Returns the view according to the id passed
    *
    * @param id given ID
    * @return view
    */
   private View findViewById(int id)
   {
      // The activity takes precedence. Returns null when neither was given, which makes every
      // setter a no-op.
      if (activity != null)
      {
         return activity.findViewById(id);
      }
      else if (view != null)
      {
         return view.findViewById(id);
      }

      return null;
   }

    /**
     * Returns value of the parameter from the given node
     *
     * @param n node
     * @param parameterName name of the parameter
     * @return value of the parameter, empty string when there is no such parameter
     */
   public static String npv(NodeData n, String parameterName)
   {
      String s = "";

      try
      {
         // Any exception, such as a null parameters map or null entry, is swallowed and gives "".
         // A present entry whose parameterValue is null still returns null.
         s = n == null ? "" : (n.parameters.containsKey(parameterName) ? n.parameters.get(parameterName).parameterValue : "");
      }
      catch (Exception e) {}

      return s;
   }
}
