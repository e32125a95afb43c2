// Stand-in for the billing host: contract statuses; status 0 is the open one.
package ru.seltevo.bgbilling.kernel.contract.status.server;

public class StatusCache
{
    private static final StatusCache instance = new StatusCache();

    public static StatusCache getInstance()
    {
        return instance;
    }

    /** Whether a module serves a contract in this status. */
    public boolean isModuleActiveStatus( int mid, int status )
    {
        return status == 0;
    }
}
