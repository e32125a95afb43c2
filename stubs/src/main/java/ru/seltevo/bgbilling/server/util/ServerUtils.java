// Stand-in for the billing host: table names and JDBC helpers.
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

public class ServerUtils
{
    public static String getModuleTableName( String prefix, int mid )
    {
        return prefix + "_" + mid;
    }

    /** e.g. log_session_1_202612 */
    public static String getModuleMonthTableName( String prefix, Date date, int mid )
    {
        return prefix + "_" + mid + "_" + TimeUtils.format( date, "yyyyMM" );
    }

    public static boolean tableExists( Connection con, String tableName )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?" ) )
        {
            ps.setString( 1, tableName );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next();
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public static boolean columnExist( Connection con, String tableName, String column )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM information_schema.columns WHERE table_schema=DATABASE() AND table_name=? AND column_name=?" ) )
        {
            ps.setString( 1, tableName );
            ps.setString( 2, column );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next();
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public static int lastInsertId( PreparedStatement ps ) throws SQLException
    {
        try( ResultSet rs = ps.getGeneratedKeys() )
        {
            return rs.next() ? rs.getInt( 1 ) : -1;
        }
    }

    public static int lastInsertId( Connection con ) throws SQLException
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT LAST_INSERT_ID()" ) )
        {
            return rs.next() ? rs.getInt( 1 ) : -1;
        }
    }

    public static void closeConnection( Connection... connections )
    {
        for( Connection con : connections )
        {
            try
            {
                if( con != null )
                    con.close();
            }
            catch( SQLException e )
            {
                e.printStackTrace();
            }
        }
    }
}
