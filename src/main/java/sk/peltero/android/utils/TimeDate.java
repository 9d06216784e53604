package sk.peltero.android.utils;

import java.util.Calendar;

/**
 * Helper functions for date and time management
 * */
public class TimeDate
{
    /**
     * Converts specified calendar to string day.month.year format (without zero padding)
     *
     * @param c calendar
     * @return string in day.month.year format
     */
    public static String calendar2String(Calendar c)
    {
        StringBuilder dateString = new StringBuilder(12);
        dateString.append(c.get(Calendar.DATE)); //day
        dateString.append('.');
        // Without zero padding the output is variable length, for example "5.3.2024", so it cannot
        // be sorted or parsed by position.
        dateString.append(c.get(Calendar.MONTH) + 1); //month, with 1 added because months are indexed from 0
        dateString.append('.');
        dateString.append(c.get(Calendar.YEAR)); //year
        return dateString.toString();
    }

   /**
    * Converts specified calendar to string hours:minutes:seconds format (without zero padding)
    *
    * @param c calendar
    * @return string in hours:minutes:seconds format
    */
   public static String time2String(Calendar c)
   {
      StringBuilder timeString = new StringBuilder(12);
      timeString.append(c.get(Calendar.HOUR_OF_DAY)); //hour
      timeString.append(':');
      timeString.append(c.get(Calendar.MINUTE)); //minute
      timeString.append(':');
      timeString.append(c.get(Calendar.SECOND)); //second
      return timeString.toString();
   }

    /**
     * Returns days between two dates
     */
    public static long daysBetween(Calendar startDate, Calendar endDate)
    {
        // Cloned so the caller's start calendar is not advanced by the loop.
        Calendar date = (Calendar) startDate.clone();
        long daysBetween = 0;
        // Counts whole steps of one calendar day, so a partial day counts as one. Start 10:00 and
        // end 09:00 the next day give 1. An end at or before the start gives 0.
        while (date.before(endDate))
        {
            date.add(Calendar.DATE, 1);
            daysBetween++;
        }
        return daysBetween;
    }
}
