// Stand-in for the billing host: a configuration with database access.
package ru.seltevo.bgbilling.server.util;

import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.common.Preferences;

public class DefaultServerSetup extends Preferences
{
    /** The database URL of the host, set by the launcher from its settings. */
    public static String dbUrl;

    public DefaultServerSetup( String data )
    {
        super( data, "\n" );
    }

    /** A new connection each time; the caller closes it. */
    public Connection getDBConnectionFromPool()
    {
        try
        {
            return DriverManager.getConnection( dbUrl );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public Connection getDBSlaveConnectionFromPool()
    {
        return getDBConnectionFromPool();
    }

    /** Creates a month table with the given statement unless it exists. */
    public void checkAndCreatePeriodicTableName( Connection con, String tableName, String createQuery )
    {
        if( ServerUtils.tableExists( con, tableName ) )
            return;
        try( Statement st = con.createStatement() )
        {
            st.executeUpdate( createQuery );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** Listeners of "reload"; the stand-in never reloads. */
    public void addActionListener( ActionListener listener )
    {
    }
}
