// Stand-in for the billing host: finds a number's destination and zone by the longest geographic code.
package seltevo.billing.server.tariff.voice.calc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ZoneDestFinder
{
    /** code to {dest, zone} */
    private final Map<String, int[]> codes = new HashMap<>();

    public static ZoneDestFinder getZoneFinder( Connection con, int mid )
    {
        ZoneDestFinder result = new ZoneDestFinder();
        try( PreparedStatement ps = con.prepareStatement( "SELECT code, dest_id, zone_id FROM voiceip_geographic_code_" + mid ) )
        {
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                result.codes.put( rs.getString( 1 ), new int[] { rs.getInt( 2 ), rs.getInt( 3 ) } );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        return result;
    }

    /** null when no code starts the number. */
    public ZoneDestFindRequest find( String phone )
    {
        for( int length = phone == null ? 0 : phone.length(); length > 0; length-- )
        {
            int[] found = codes.get( phone.substring( 0, length ) );
            if( found != null )
            {
                ZoneDestFindRequest result = new ZoneDestFindRequest();
                result.dest = found[0];
                result.zone = found[1];
                result.relevance = length;
                result.rest = phone.substring( length );
                return result;
            }
        }
        return null;
    }
}
