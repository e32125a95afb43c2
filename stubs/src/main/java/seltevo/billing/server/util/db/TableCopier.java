// Stand-in for the billing host: copies table rows, changing some columns.
package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableCopier
{
    private final Connection con;

    public TableCopier( Connection con )
    {
        this.con = con;
    }

    /**
     * Copies the rows where column equals value, with the given columns changed (the id column
     * is left to the database); returns the id of the last row made.
     */
    public int copy( String table, String column, int value, Map<String, Object> changes ) throws SQLException
    {
        List<String> columns = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT column_name FROM information_schema.columns WHERE table_schema=DATABASE() AND table_name=? AND column_name<>'id' ORDER BY ordinal_position" ) )
        {
            ps.setString( 1, table );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                columns.add( rs.getString( 1 ) );
        }
        StringBuilder select = new StringBuilder();
        for( String name : columns )
            select.append( select.length() > 0 ? ", " : "" ).append( changes.containsKey( name ) ? "?" : name );
        String query = "INSERT INTO " + table + " (" + String.join( ", ", columns ) + ") SELECT " + select + " FROM " + table + " WHERE " + column + "=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            for( String name : columns )
            {
                if( changes.containsKey( name ) )
                    ps.setObject( index++, changes.get( name ) );
            }
            ps.setInt( index, value );
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            int result = -1;
            while( rs.next() )
                result = rs.getInt( 1 );
            return result;
        }
    }
}
