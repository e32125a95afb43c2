// Stand-in for the billing host: alarms to the administrators; the stand-in only logs them.
package seltevo.billing.server.admin.errorlog;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class AlarmSender
{
    public static void initSender( DefaultServerSetup setup )
    {
    }

    public static void registerAlarmTask( Object task )
    {
        Logger.getLogger( AlarmSender.class ).info( "Alarm task " + task.getClass().getSimpleName() );
    }
}
