// Stand-in for the billing host: the minute prices of a module's outgoing tariffs.
package ru.seltevo.bgbilling.kernel.base.phone.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public class CostMapCache
{
    private static class Price
    {
        int tariff, dest;
        String prefix;
        Date date1, date2;
        float cost;
    }

    private final List<Price> prices = new ArrayList<>();

    public static CostMapCache getInstance( Connection con, int mid ) throws BGException
    {
        CostMapCache result = new CostMapCache();
        try( PreparedStatement ps = con.prepareStatement( "SELECT tariff, dest, prefix, date1, date2, cost FROM voiceip_outgoing_tariff_" + mid ) )
        {
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Price price = new Price();
                price.tariff = rs.getInt( 1 );
                price.dest = rs.getInt( 2 );
                price.prefix = rs.getString( 3 );
                price.date1 = rs.getDate( 4 );
                price.date2 = rs.getDate( 5 );
                price.cost = rs.getFloat( 6 );
                result.prices.add( price );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * The minute price of a destination in a tariff on a day: of the prices in force, the one
     * whose prefix is the longest that starts the number; null when none does.
     */
    public Float getCost( int tariff, int dest, String phone, Date time )
    {
        Date day = java.sql.Date.valueOf( new java.sql.Date( time.getTime() ).toString() );
        Price best = null;
        for( Price price : prices )
        {
            if( price.tariff == tariff && price.dest == dest && phone.startsWith( price.prefix )
                && ( price.date1 == null || !price.date1.after( day ) ) && ( price.date2 == null || !price.date2.before( day ) )
                && ( best == null || price.prefix.length() > best.prefix.length() ) )
                best = price;
        }
        return best == null ? null : best.cost;
    }
}
