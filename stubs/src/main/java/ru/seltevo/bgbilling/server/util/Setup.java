// Stand-in for the billing host: the server's global setup and its modules' setups.
package ru.seltevo.bgbilling.server.util;

import java.util.HashMap;
import java.util.Map;

public class Setup extends DefaultServerSetup
{
    private static Setup setup = new Setup( "" );

    private final Map<Integer, ModuleSetup> moduleSetups = new HashMap<>();

    public Setup( String data )
    {
        super( data );
    }

    public static Setup getSetup()
    {
        return setup;
    }

    public static void setSetup( Setup value )
    {
        setup = value;
    }

    public ModuleSetup getModuleSetup( int mid )
    {
        return moduleSetups.getOrDefault( mid, new ModuleSetup( "" ) );
    }

    public void setModuleSetup( int mid, String data )
    {
        moduleSetups.put( mid, new ModuleSetup( data ) );
    }
}
