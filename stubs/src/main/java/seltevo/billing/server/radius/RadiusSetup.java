// Stand-in for the billing host: the setup of a module's RADIUS server: the module setup and the module id.
package seltevo.billing.server.radius;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class RadiusSetup extends DefaultServerSetup
{
    private final int moduleId;

    public RadiusSetup( int moduleId, String moduleSetup )
    {
        super( moduleSetup );
        this.moduleId = moduleId;
    }

    public int getModuleId()
    {
        return moduleId;
    }
}
