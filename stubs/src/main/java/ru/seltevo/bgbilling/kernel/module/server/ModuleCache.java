// Stand-in for the billing host: the modules the host runs, by module id, and their services.
package ru.seltevo.bgbilling.kernel.module.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import seltevo.billing.server.call.Module;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleCache
{
    private static final ModuleCache instance = new ModuleCache();

    private final Map<Integer, Module> modules = new TreeMap<>();

    public static ModuleCache getInstance()
    {
        return instance;
    }

    public void register( int mid, Module module )
    {
        modules.put( mid, module );
    }

    public Map<Integer, Module> getModules()
    {
        return modules;
    }

    /** The ids of the module's services, comma separated. */
    public String getModuleServicesString( int mid )
    {
        List<String> result = new ArrayList<>();
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM service WHERE mid=? ORDER BY id" ) )
        {
            ps.setInt( 1, mid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                result.add( rs.getString( 1 ) );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
        return String.join( ",", result );
    }
}
