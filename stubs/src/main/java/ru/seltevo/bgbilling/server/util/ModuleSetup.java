// Stand-in for the billing host: the setup text of one module.
package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.Preferences;

public class ModuleSetup extends Preferences
{
    public ModuleSetup( String data )
    {
        super( data, "\n" );
    }
}
