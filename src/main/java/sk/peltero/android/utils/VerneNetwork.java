package sk.peltero.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network utilities
 * */
public class VerneNetwork
{
    /**
     * Returns true if host computer is connected to internet
     *
     * @return true/false if host is/isn't connected to internet
     */
    public static boolean isConnected(Activity a)
    {
        boolean result = false;

        // Any failure, such as a null activity or missing permission, is reported as not
        // connected.
        try
        {
            final ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) result = true;
        }
        catch (Exception e) {}

        return result;
    }
}
