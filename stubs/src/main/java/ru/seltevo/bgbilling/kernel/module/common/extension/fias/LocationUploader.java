// Stand-in for the billing host: builds the rows of a module's address upload.
package ru.seltevo.bgbilling.kernel.module.common.extension.fias;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.Setup;

public abstract class LocationUploader
{
    protected final int moduleId;
    protected final Connection con;

    public LocationUploader( int moduleId )
    {
        this.moduleId = moduleId;
        this.con = Setup.getSetup().getDBConnectionFromPool();
    }
}
