// Stand-in for the billing host: how a voice tariff rounds call time and cost.
package seltevo.billing.server.tariff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import ru.seltevo.common.Utils;

public class VoiceTariffConfig
{
    /** The first billed interval, seconds. */
    private final int first;
    /** The billing step after it, seconds. */
    private final int step;
    private final boolean useForAuth;

    /** Keys of the config node's data: first, step, use_for_auth (1: round the credit time too). */
    public VoiceTariffConfig( Map<String, String> data )
    {
        step = Math.max( 1, Utils.parseInt( data.get( "step" ), 1 ) );
        first = Math.max( 0, Utils.parseInt( data.get( "first" ), step ) );
        useForAuth = "1".equals( data.get( "use_for_auth" ) );
    }

    /** The billed time: 0 for no time, otherwise at least the first interval, then whole steps. */
    public int getRoundTime( int time )
    {
        if( time <= 0 )
            return 0;
        if( time <= first )
            return first;
        return first + ( time - first + step - 1 ) / step * step;
    }

    /** The unit a credit time is cut to: the first interval while within it, then the step. */
    public int getRoundQuantum( int time )
    {
        return time < first ? first : step;
    }

    public BigDecimal roundCost( BigDecimal cost, int scale )
    {
        return cost.setScale( scale, RoundingMode.HALF_UP );
    }

    public int getFirst()
    {
        return first;
    }

    public int getStep()
    {
        return step;
    }

    public boolean isUseForAuth()
    {
        return useForAuth;
    }

    @Override
    public String toString()
    {
        return "first=" + first + "; step=" + step + "; use_for_auth=" + useForAuth;
    }
}
