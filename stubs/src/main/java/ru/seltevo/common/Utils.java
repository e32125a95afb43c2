// Stand-in for the billing host: string, number and format helpers.
package ru.seltevo.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Utils
{
    public static final Pattern patternSemicolon = Pattern.compile( "\\s*;\\s*" );

    public static int parseInt( String value, int def )
    {
        try
        {
            return Integer.parseInt( value.trim() );
        }
        catch( Exception e )
        {
            return def;
        }
    }

    public static int parseInt( String value )
    {
        return parseInt( value, 0 );
    }

    public static long parseLong( String value, long def )
    {
        try
        {
            return Long.parseLong( value.trim() );
        }
        catch( Exception e )
        {
            return def;
        }
    }

    public static boolean isBlankString( String value )
    {
        return value == null || value.trim().length() == 0;
    }

    public static boolean notBlankString( String value )
    {
        return !isBlankString( value );
    }

    public static boolean isEmptyString( String value )
    {
        return value == null || value.length() == 0;
    }

    public static boolean notEmptyString( String value )
    {
        return !isEmptyString( value );
    }

    public static String maskNull( String value )
    {
        return value == null ? "" : value;
    }

    /** Comma separated numbers to a list; parts that are not numbers are skipped. */
    public static List<Integer> toIntegerList( String value )
    {
        List<Integer> result = new ArrayList<>();
        if( value != null )
        {
            for( String part : value.split( "[,;\\s]+" ) )
            {
                try
                {
                    result.add( Integer.parseInt( part ) );
                }
                catch( NumberFormatException e )
                {
                }
            }
        }
        return result;
    }

    /** Seconds as H:MM:SS, e.g. 3725 gives 1:02:05. */
    public static String formatSessionTime( int seconds )
    {
        return String.format( "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60 );
    }

    public static String formatSessionCost( float cost )
    {
        return formatCost( new BigDecimal( Float.toString( cost ) ), 2 );
    }

    public static String formatCost( BigDecimal cost )
    {
        return formatCost( cost, 2 );
    }

    public static String formatCost( BigDecimal cost, int precision )
    {
        return ( cost == null ? BigDecimal.ZERO : cost ).setScale( precision, RoundingMode.HALF_UP ).toPlainString();
    }

    public static String formatCost( float cost, int precision )
    {
        return formatCost( new BigDecimal( Float.toString( cost ) ), precision );
    }

    public static String formatPhoneNumber( String number )
    {
        return number == null ? "" : number.trim();
    }

    /** Drops the part from the first '@'. */
    public static String deleteAfterDog( String value )
    {
        int pos = value == null ? -1 : value.indexOf( '@' );
        return pos < 0 ? value : value.substring( 0, pos );
    }

    /** Drops the part up to and including the last '#'. */
    public static String deleteBeforeSharp( String value )
    {
        int pos = value == null ? -1 : value.lastIndexOf( '#' );
        return pos < 0 ? value : value.substring( pos + 1 );
    }
}
