// Stand-in for the billing host: services with or without a traffic limit; the stand-in has no limits.
package seltevo.billing.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.ParameterMap;

public class MaxTrafficCalculator
{
    /** The module's services without a traffic limit, comma separated: all of them here. */
    public static String getModuleServicesWithoutMaxTraf( Connection con, int mid, ParameterMap moduleSetup )
    {
        return ModuleCache.getInstance().getModuleServicesString( mid );
    }
}
