// Stand-in for the billing host: the queue of tasks; the stand-in runs a task at once.
package seltevo.billing.server.task.bean;

import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

public class RunTaskDataManager
{
    public RunTaskDataManager( Connection con )
    {
    }

    public void addTask( RunTask task )
    {
        Logger.getLogger( RunTaskDataManager.class ).info( "Task: " + task.getDescription() );
        task.init( Setup.getSetup() );
        task.executeTask();
    }
}
