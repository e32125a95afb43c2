// Stand-in for the billing host: date conversions and formats.
package ru.seltevo.common;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils
{
    public static final String DATE_FORMAT = "dd.MM.yyyy";

    public static String format( Date date, String pattern )
    {
        return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
    }

    public static String format( Calendar date, String pattern )
    {
        return date == null ? "" : format( date.getTime(), pattern );
    }

    public static String formatDate( Date date )
    {
        return format( date, DATE_FORMAT );
    }

    public static String formatFullDate( Date date )
    {
        return format( date, "dd.MM.yyyy HH:mm:ss" );
    }

    public static String formatSQLDate( Date date )
    {
        return format( date, "yyyy-MM-dd" );
    }

    /** A period as "from - to", an open end left empty. */
    public static String formatPeriod( Date date1, Date date2 )
    {
        return formatDate( date1 ) + " - " + formatDate( date2 );
    }

    public static String formatDeltaTime( long seconds )
    {
        return seconds / 86400 + " d " + Utils.formatSessionTime( (int)( seconds % 86400 ) );
    }

    public static Date parseDate( String value, String pattern )
    {
        try
        {
            return value == null || value.trim().length() == 0 ? null : new SimpleDateFormat( pattern ).parse( value.trim() );
        }
        catch( ParseException e )
        {
            return null;
        }
    }

    public static Calendar convertDateToCalendar( Date date )
    {
        if( date == null )
            return null;
        Calendar result = new GregorianCalendar();
        result.setTime( date );
        return result;
    }

    public static Calendar convertStringToCalendar( String value )
    {
        return convertDateToCalendar( parseDate( value, DATE_FORMAT ) );
    }

    public static Calendar convertTimestampToCalendar( Timestamp value )
    {
        return convertDateToCalendar( value );
    }

    public static Timestamp convertCalendarToTimestamp( Calendar value )
    {
        return value == null ? null : new Timestamp( value.getTimeInMillis() );
    }

    public static java.sql.Date convertDateToSqlDate( Date date )
    {
        return date == null ? null : new java.sql.Date( date.getTime() );
    }

    public static java.sql.Date convertCalendarToSqlDate( Calendar date )
    {
        return date == null ? null : new java.sql.Date( date.getTimeInMillis() );
    }

    /** Whole months from the month of date1 to the month of date2. */
    public static int monthsDelta( Calendar date1, Calendar date2 )
    {
        return ( date2.get( Calendar.YEAR ) - date1.get( Calendar.YEAR ) ) * 12 + date2.get( Calendar.MONTH ) - date1.get( Calendar.MONTH );
    }

    public static Calendar getStartMonth( Calendar date )
    {
        return new GregorianCalendar( date.get( Calendar.YEAR ), date.get( Calendar.MONTH ), 1 );
    }

    public static Calendar getEndMonth( Calendar date )
    {
        Calendar result = getStartMonth( date );
        result.set( Calendar.DAY_OF_MONTH, result.getActualMaximum( Calendar.DAY_OF_MONTH ) );
        return result;
    }

    /**
     * The share of the days from start to end that lie within the period date1..date2 (an open end
     * is unbounded).
     */
    public static float getPart( Calendar date1, Calendar date2, Calendar start, Calendar end )
    {
        long from = day( start ), to = day( end );
        long first = date1 == null ? from : Math.max( from, day( date1 ) );
        long last = date2 == null ? to : Math.min( to, day( date2 ) );
        return last < first ? 0f : (float)( last - first + 1 ) / ( to - from + 1 );
    }

    private static long day( Calendar date )
    {
        return java.time.LocalDate.of( date.get( Calendar.YEAR ), date.get( Calendar.MONTH ) + 1, date.get( Calendar.DAY_OF_MONTH ) ).toEpochDay();
    }
}
