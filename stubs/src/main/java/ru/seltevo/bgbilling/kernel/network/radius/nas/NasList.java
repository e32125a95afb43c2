// Stand-in for the billing host: the NASes of a module's RADIUS server, loaded from nas_config_<mid>.
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public abstract class NasList<C extends NasConnection<?>, N extends Nas<C, ?, ?>>
{
    private final Map<Integer, N> nases = new TreeMap<>();

    protected abstract N newNas( DefaultServerSetup setup, RadiusProcessor<C, N, ?> processor, int id, N oldNas, InetAddress nasIPAddress,
                                 String nasIdentifier, int vendorCode, ParameterMap conf, byte[] secret, ConcurrentMap<Object, C> connections,
                                 String script, NasConnectionInspector inspector, Object... params );

    /** Reads the NASes: the config column is their "key=value" lines. The stand-in has no NAS scripts or inspectors. */
    public void load( DefaultServerSetup setup, RadiusProcessor<C, N, ?> processor, Connection con, int mid )
        throws SQLException, UnknownHostException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT nas_id, address, identifier, vendor, secret, config FROM nas_config_" + mid ) )
        {
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                String address = rs.getString( 2 );
                // Each load in this stub builds every NAS afresh with no old NAS, an empty
                // connection map, no script and no inspector. A row with a blank address gets a
                // null address, so getNas can find that NAS only by its identifier.
                nases.put( rs.getInt( 1 ), newNas( setup, processor, rs.getInt( 1 ), null, Utils.isBlankString( address ) ? null : InetAddress.getByName( address.trim() ),
                    rs.getString( 3 ), rs.getInt( 4 ), new Preferences( rs.getString( 6 ), "\n" ), rs.getString( 5 ).getBytes( StandardCharsets.UTF_8 ),
                    new ConcurrentHashMap<>(), null, null ) );
            }
        }
    }

    /** The NAS with that address, else the one with that identifier; null when none. */
    public N getNas( InetAddress address, String identifier )
    {
        for( N nas : nases.values() )
        {
            if( address != null && address.equals( nas.address ) )
                return nas;
        }
        for( N nas : nases.values() )
        {
            if( identifier != null && identifier.equals( nas.identifier ) )
                return nas;
        }
        return null;
    }

    public Collection<N> getNasList()
    {
        return nases.values();
    }
}
