// Stand-in for the billing host: how a voice tariff rounds call time and cost.
package seltevo.billing.server.tariff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import ru.seltevo.common.Utils;

public class VoiceTariffConfig
{
    /** Billing step in seconds. */
    private final int quantum;
    /** Calls up to this many seconds are not billed. */
    private final int free;
    /** Shortest billed time in seconds. */
    private final int min;
    private final boolean useForAuth;

    /** Keys: quantum, free, min, auth (1: round the credit time too). */
    public VoiceTariffConfig( Map<String, String> data )
    {
        quantum = Math.max( 1, Utils.parseInt( data.get( "quantum" ), 1 ) );
        free = Utils.parseInt( data.get( "free" ), 0 );
        min = Utils.parseInt( data.get( "min" ), 0 );
        useForAuth = "1".equals( data.get( "auth" ) );
    }

    /** The billed time: 0 within the free time, otherwise at least min, rounded up to the quantum. */
    public int getRoundTime( int time )
    {
        if( time <= free )
            return 0;
        int result = Math.max( time, min );
        return ( result + quantum - 1 ) / quantum * quantum;
    }

    public int getRoundQuantum( int time )
    {
        return quantum;
    }

    public BigDecimal roundCost( BigDecimal cost, int scale )
    {
        return cost.setScale( scale, RoundingMode.HALF_UP );
    }

    public boolean isUseForAuth()
    {
        return useForAuth;
    }

    @Override
    public String toString()
    {
        return "quantum=" + quantum + "; free=" + free + "; min=" + min + "; auth=" + useForAuth;
    }
}
