// Stand-in for the billing host: a contract's sum for one service.
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

public class CostSum
{
    public final int cid;
    public final int sid;
    public final BigDecimal sum;

    public CostSum( int cid, int sid, BigDecimal sum )
    {
        this.cid = cid;
        this.sid = sid;
        this.sum = sum == null ? BigDecimal.ZERO : sum;
    }
}
