// Stand-in for the billing host: sums per login, zone and call direction, read from the month's sessions.
package seltevo.billing.server.tariff.voice.calc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BinaryOperator;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

abstract class ItemZoneCache<T>
{
    protected Logger logger;
    private final String sum;
    private final BinaryOperator<T> plus;
    /** "lid:zone:type" to the sum */
    private final Map<String, T> values = new ConcurrentHashMap<>();
    /** lid to the time it was read from the sessions */
    private final Map<Integer, Long> loaded = new ConcurrentHashMap<>();

    ItemZoneCache( Logger logger, String sum, BinaryOperator<T> plus )
    {
        this.logger = logger;
        this.sum = sum;
        this.plus = plus;
    }

    public void setLogger( Logger logger )
    {
        this.logger = logger;
    }

    protected abstract T read( ResultSet rs, int column ) throws SQLException;

    T get( int lid, int zone, int type )
    {
        if( type >= 0 )
            return values.get( lid + ":" + zone + ":" + type );
        T in = values.get( lid + ":" + zone + ":2" ), out = values.get( lid + ":" + zone + ":1" );
        return in == null ? out : out == null ? in : plus.apply( in, out );
    }

    void add( int lid, int zone, T value, int type )
    {
        values.merge( lid + ":" + zone + ":" + type, value, plus );
    }

    /** Reads the login's sums of the month of time again when they are older than cacheTime ms. */
    public void tryUpdate( Connection con, int mid, int lid, Calendar time, long cacheTime )
    {
        Long last = loaded.get( lid );
        if( last != null && System.currentTimeMillis() - last < cacheTime )
            return;
        values.keySet().removeIf( key -> key.startsWith( lid + ":" ) );
        String table = ServerUtils.getModuleMonthTableName( "log_session", time.getTime(), mid );
        if( ServerUtils.tableExists( con, table ) )
        {
            try( PreparedStatement ps = con.prepareStatement( "SELECT zone, type, " + sum + " FROM " + table + " WHERE lid=? GROUP BY zone, type" ) )
            {
                ps.setInt( 1, lid );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                    add( lid, rs.getInt( 1 ), read( rs, 3 ), rs.getInt( 2 ) );
            }
            catch( SQLException e )
            {
                logger.error( e.getMessage(), e );
            }
        }
        loaded.put( lid, System.currentTimeMillis() );
    }
}
