// Stand-in for the billing host: the pricing node; it finds the destination of "phone" and its minute price in the node's tariff.
package seltevo.billing.server.tariff.voice;

import java.util.Calendar;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFindRequest;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

import ru.seltevo.bgbilling.kernel.base.phone.server.CostMapCache;
import ru.seltevo.common.Utils;

/**
 * Data: "tariff=&lt;id&gt;", the outgoing tariff whose prices apply. Answers dest, zone and
 * min_cost, and leaves phone_rest and zone_dest_find_request in the request.
 */
public class PhoneCostTariffTreeNode extends DefaultTariffTreeNode
{
    @Override
    public void processRequest( TariffRequest request )
    {
        String phone = (String)request.getRequestParam( "phone" );
        ZoneDestFinder zdf = (ZoneDestFinder)request.getRequestParam( "zdf" );
        if( "reset".equals( request.getRequestParam( "action" ) ) || phone == null || zdf == null )
            return;
        ZoneDestFindRequest found = zdf.find( phone );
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
        Float cost = costs == null ? null : costs.getCost( Utils.parseInt( getDataInHash().get( "tariff" ), -1 ), found.dest, phone, time.getTime() );
        if( cost != null )
            request.setResponseParam( "min_cost", cost );
    }
}
