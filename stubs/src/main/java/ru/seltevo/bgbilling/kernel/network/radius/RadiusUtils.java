// Stand-in for the billing host: the RADIUS log of a module (table radius_log_<mid>).
package ru.seltevo.bgbilling.kernel.network.radius;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class RadiusUtils
{
    /** A new log row with the request; its id. */
    public static int insertToLog( DefaultServerSetup setup, int mid, RadiusPacket request, Date time )
    {
        try( Connection con = setup.getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( "INSERT INTO radius_log_" + mid + " (dt, request) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setTimestamp( 1, new Timestamp( time.getTime() ) );
            ps.setString( 2, request.toString() );
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** Adds a later request (e.g. the accounting Stop) to the log row of the session started at time. */
    public static void addToLog( DefaultServerSetup setup, int mid, RadiusPacket request, Date time, int logRecordId )
    {
        updateLog( setup, mid, logRecordId, "request=CONCAT(IFNULL(request, ''), '\n', ?)", request.toString() );
    }

    /** Sets columns of a log row: set is "column=?, ..." with its values. */
    static void updateLog( DefaultServerSetup setup, int mid, int logRecordId, String set, Object... values )
    {
        try( Connection con = setup.getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( "UPDATE radius_log_" + mid + " SET " + set + " WHERE id=?" ) )
        {
            for( int i = 0; i < values.length; i++ )
                ps.setObject( i + 1, values[i] );
            ps.setInt( values.length + 1, logRecordId );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
