// Stand-in for the billing host: a queued task that runs a module's recalculation for a date and may mail a report.
package seltevo.billing.server.task.bean;

import java.util.Calendar;

import ru.seltevo.common.TimeUtils;

public abstract class RunTaskRecalculator<T> extends RunTask
{
    protected final int mid;
    protected final Calendar dt;
    protected final String email;

    public RunTaskRecalculator( int mid, Calendar dt, String email )
    {
        this.mid = mid;
        this.dt = dt;
        this.email = email;
    }

    protected abstract T createTask();

    @Override
    public String getDescription()
    {
        return getClass().getSimpleName() + " mid=" + mid + " " + TimeUtils.format( dt, "MM.yyyy" );
    }
}
