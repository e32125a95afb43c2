// Stand-in for the billing host: the closed-period check of admin actions.
package ru.seltevo.bgbilling.server.util;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;

public class ClosedDateChecker
{
    /**
     * The last day of the closed period when the setup enables the check ("closed.period.date",
     * dd.MM.yyyy), otherwise null.
     */
    public static Calendar getClosePeriodDateIfChecking( String action, int mid, int userId )
    {
        return TimeUtils.convertStringToCalendar( Setup.getSetup().get( "closed.period.date" ) );
    }

    /** A date within the closed period may not be touched. */
    public static void checkDatesForDelete( Calendar closedDate, Calendar date ) throws BGMessageException
    {
        if( date != null && !date.after( endOfDay( closedDate.getTime() ) ) )
            throw new BGMessageException( "Дата в закрытом периоде" );
    }

    /** Neither the old nor the new dates of a period may lie within the closed period, unless unchanged. */
    public static void checkDatesForUpdate( Calendar closedDate, Date oldDate1, Date oldDate2, Date newDate1, Date newDate2 )
        throws BGMessageException
    {
        if( changed( oldDate1, newDate1 ) )
        {
            checkDatesForDelete( closedDate, TimeUtils.convertDateToCalendar( oldDate1 ) );
            checkDatesForDelete( closedDate, TimeUtils.convertDateToCalendar( newDate1 ) );
        }
        if( changed( oldDate2, newDate2 ) )
        {
            checkDatesForDelete( closedDate, TimeUtils.convertDateToCalendar( oldDate2 ) );
            checkDatesForDelete( closedDate, TimeUtils.convertDateToCalendar( newDate2 ) );
        }
    }

    private static boolean changed( Date oldDate, Date newDate )
    {
        return !TimeUtils.formatDate( oldDate ).equals( TimeUtils.formatDate( newDate ) );
    }

    private static Calendar endOfDay( Date date )
    {
        Calendar result = TimeUtils.convertDateToCalendar( date );
        result.set( Calendar.HOUR_OF_DAY, 23 );
        result.set( Calendar.MINUTE, 59 );
        result.set( Calendar.SECOND, 59 );
        return result;
    }
}
