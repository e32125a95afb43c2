// Stand-in for the billing host: a task of the host's scheduler, with its parameters and operating time.
package ru.seltevo.bgbilling.kernel.task.server;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

public abstract class TaskBase
{
    protected Logger log = Logger.getLogger( getClass() );
    protected Setup setup;
    protected String defaultDescription = "";
    private Preferences params = new Preferences();
    private Calendar executingTime;

    /** params: the task's "key=value" parameters, ';' or new-line separated. */
    public void initTask( Setup setup, int id, String params )
    {
        this.setup = setup;
        this.params = new Preferences( params.replace( ';', '\n' ), "\n" );
    }

    public void setExecutingTime( Calendar executingTime )
    {
        this.executingTime = executingTime;
    }

    /** The time the task runs for: the one set, or now. */
    public Calendar getOperatingTime()
    {
        return executingTime != null ? executingTime : new GregorianCalendar();
    }

    /** The "mid" parameter. */
    public String getModuleId()
    {
        return params.get( "mid" );
    }

    public void startTask()
    {
        if( initTask() )
            executeTask();
    }

    protected abstract boolean initTask();

    protected abstract void executeTask();

    public abstract String getDescription();
}
