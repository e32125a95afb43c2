// Stand-in for the billing host: a period of dates, either end may be open.
package ru.seltevo.common.model;

import java.util.Date;

public class Period
{
    private final Date dateFrom;
    private final Date dateTo;

    public Period( Date dateFrom, Date dateTo )
    {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }
}
