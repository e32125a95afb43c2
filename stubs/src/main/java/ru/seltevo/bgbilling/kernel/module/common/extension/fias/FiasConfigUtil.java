// Stand-in for the billing host: the contract and object parameter ids of the address upload, from the setup.
package ru.seltevo.bgbilling.kernel.module.common.extension.fias;

import ru.seltevo.bgbilling.server.util.Setup;

public class FiasConfigUtil
{
    /** fc0: the id for contracts of persons (fc 0), otherwise for organisations (fc 1). */
    public static int getAddressPid( boolean fc0 )
    {
        return pid( "fias.address.pid", fc0 );
    }

    public static int getObjectAddressPid()
    {
        return Setup.getSetup().getInt( "fias.object.address.pid", -1 );
    }

    public static int getNamePid( boolean fc0 )
    {
        return pid( "fias.name.pid", fc0 );
    }

    public static int getLastNamePid( boolean fc0 )
    {
        return pid( "fias.lastname.pid", fc0 );
    }

    public static int getSecondNamePid( boolean fc0 )
    {
        return pid( "fias.secondname.pid", fc0 );
    }

    public static int getDobAsTextPid()
    {
        return Setup.getSetup().getInt( "fias.dob.text.pid", -1 );
    }

    public static int getDobAsDatePid()
    {
        return Setup.getSetup().getInt( "fias.dob.date.pid", -1 );
    }

    private static int pid( String key, boolean fc0 )
    {
        return Setup.getSetup().getInt( key + ( fc0 ? ".fc0" : ".fc1" ), -1 );
    }
}
