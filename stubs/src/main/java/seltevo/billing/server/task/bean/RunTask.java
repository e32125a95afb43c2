// Stand-in for the billing host: a task that an action queues.
package seltevo.billing.server.task.bean;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

public abstract class RunTask
{
    protected Logger log = Logger.getLogger( getClass() );
    protected Setup setup;

    public void init( Setup setup )
    {
        this.setup = setup;
    }

    public abstract void executeTask();

    public abstract String getDescription();
}
