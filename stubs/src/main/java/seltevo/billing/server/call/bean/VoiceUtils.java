// Stand-in for the billing host: destination titles of a voice module.
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VoiceUtils
{
    protected Connection con;
    protected int mid;

    public void init( Connection con, int mid )
    {
        this.con = con;
        this.mid = mid;
    }

    public String getDestTitle( int code )
    {
        return getDestTitle( "call_dest", code );
    }

    /** The title of a destination in the module's table &lt;table&gt;_&lt;mid&gt;, "" when unknown. */
    public String getDestTitle( String table, int code )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM " + table + "_" + mid + " WHERE id=?" ) )
        {
            ps.setInt( 1, code );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString( 1 ) : "";
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
