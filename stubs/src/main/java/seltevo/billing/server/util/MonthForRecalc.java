// Stand-in for the billing host: the months whose accounts must be set again.
package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.TimeUtils;

public class MonthForRecalc
{
    private final List<Calendar> months = new ArrayList<>();

    /** The months from the month of date1 to that of date2. */
    public MonthForRecalc( Date date1, Date date2 )
    {
        Calendar last = TimeUtils.convertDateToCalendar( date2 );
        for( Calendar month = TimeUtils.getStartMonth( TimeUtils.convertDateToCalendar( date1 ) );
             TimeUtils.monthsDelta( month, last ) >= 0; month.add( Calendar.MONTH, 1 ) )
            months.add( (Calendar)month.clone() );
    }

    public List<Calendar> getMonths()
    {
        return months;
    }
}
