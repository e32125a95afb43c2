// Stand-in for the billing host: a login's full session cost this month per number zone and call direction.
package seltevo.billing.server.tariff.voice.calc;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class ItemZoneCostCache extends ItemZoneCache<BigDecimal>
{
    public ItemZoneCostCache( Logger logger )
    {
        super( logger, "SUM(fake_cost)", BigDecimal::add );
    }

    /** type -1 sums both directions; null when nothing is known. */
    public BigDecimal getZoneCost( int lid, int zone, int type )
    {
        return get( lid, zone, type );
    }

    public void addZoneCost( int lid, int zone, BigDecimal cost, int type )
    {
        add( lid, zone, cost, type );
    }

    @Override
    protected BigDecimal read( java.sql.ResultSet rs, int column ) throws java.sql.SQLException
    {
        BigDecimal value = rs.getBigDecimal( column );
        return value == null ? BigDecimal.ZERO : value;
    }
}
