// Stand-in for the billing host: sums per contract and service, added up.
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public class ServiceCostCache
{
    /** contract id, then service id, to the sum */
    final Map<Integer, Map<Integer, BigDecimal>> amounts = new TreeMap<>();

    public void addAmount( CostSum sum )
    {
        amounts.computeIfAbsent( sum.cid, c -> new TreeMap<>() ).merge( sum.sid, sum.sum, BigDecimal::add );
    }
}
