// Stand-in for the billing host: the pricing node; it finds the destination of "phone" and its minute price in the node's tariff.
package seltevo.billing.server.tariff.voice;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFindRequest;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

import ru.seltevo.bgbilling.kernel.base.phone.server.CostMapCache;
import ru.seltevo.common.Utils;

/**
 * Data: "tariff=&lt;id&gt;", the outgoing tariff whose prices apply; optionally "zone=&lt;id&gt;" and
 * "included=&lt;money&gt;", the money a month that calls of that zone may spend before they cost.
 * Answers dest, zone, min_cost and cost_period_remain, and leaves phone_rest and
 * zone_dest_find_request in the request.
 */
public class PhoneCostTariffTreeNode extends DefaultTariffTreeNode
{
    @Override
    @SuppressWarnings( "unchecked" )
    public void processRequest( TariffRequest request )
    {
        Map<String, String> data = getDataInHash();
        int zone = Utils.parseInt( data.get( "zone" ), -1 );
        if( "reset".equals( request.getRequestParam( "action" ) ) )
        {
            if( data.containsKey( "included" ) )
            {
                Set<Integer> zones = (Set<Integer>)request.getResponseParam( "zone_cost_set" );
                if( zones == null )
                    request.setResponseParam( "zone_cost_set", zones = new HashSet<>() );
                zones.add( zone );
            }
            return;
        }
        String phone = (String)request.getRequestParam( "phone" );
        ZoneDestFinder zdf = (ZoneDestFinder)request.getRequestParam( "zdf" );
        ZoneDestFindRequest found = phone == null || zdf == null ? null : zdf.find( phone );
        if( found == null )
            return;
        request.setAccepted( true );
        request.setRelevance( found.relevance );
        request.setRequestParam( "zone_dest_find_request", found );
        request.setRequestParam( "phone_rest", found.rest );
        request.setResponseParam( "dest", found.dest );
        request.setResponseParam( "zone", found.zone );
        CostMapCache costs = (CostMapCache)request.getRequestParam( "costMapCache" );
        Calendar time = (Calendar)request.getRequestParam( "time" );
        Float cost = costs == null ? null : costs.getCost( Utils.parseInt( data.get( "tariff" ), -1 ), found.dest, phone, time.getTime() );
        if( cost != null )
            request.setResponseParam( "min_cost", cost );
        BigDecimal spent = (BigDecimal)request.getRequestParam( "zone_cost_" + zone );
        if( data.containsKey( "included" ) && found.zone == zone && spent != null )
        {
            BigDecimal remain = new BigDecimal( data.get( "included" ) ).multiply( new BigDecimal( request.getRequestParam( "part" ).toString() ) ).subtract( spent );
            request.setResponseParam( "cost_period_remain", remain.max( BigDecimal.ZERO ) );
        }
    }
}
