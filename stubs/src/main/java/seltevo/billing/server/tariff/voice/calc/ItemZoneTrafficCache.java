// Stand-in for the billing host: a login's billed seconds this month per number zone and call direction.
package seltevo.billing.server.tariff.voice.calc;

import org.apache.log4j.Logger;

public class ItemZoneTrafficCache extends ItemZoneCache<Integer>
{
    public ItemZoneTrafficCache( Logger logger )
    {
        super( logger, "SUM(round_session_time)", Integer::sum );
    }

    /** type -1 sums both directions; null when nothing is known. */
    public Integer getZoneTraffic( int lid, int zone, int type )
    {
        return get( lid, zone, type );
    }

    public void addZoneTraffic( int lid, int zone, int time, int type )
    {
        add( lid, zone, time, type );
    }

    @Override
    protected Integer read( java.sql.ResultSet rs, int column ) throws java.sql.SQLException
    {
        return rs.getInt( column );
    }
}
