package sk.peltero.android.ui;

/**
 * Defines callback for the scroll observer scroll listener
 * */
public interface VerneScrollViewListener
{
   /**
    * Callback function called when onScrollChanged occurs
    *
    * @param scrollView scollview where the scroll occured
    * @param l new left position
    * @param t new top position
    * @param oldl old left position
    * @param oldt old top position
    */
   void onScrollChanged(VerneScrollView scrollView, int l, int t, int oldl, int oldt);
}
