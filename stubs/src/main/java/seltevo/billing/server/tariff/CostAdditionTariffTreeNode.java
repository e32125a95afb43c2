// Stand-in for the billing host: a tariff node that adds to the minute price (subject 1) or the session cost (subject 2).
package seltevo.billing.server.tariff;

import ru.seltevo.common.Utils;

public class CostAdditionTariffTreeNode extends DefaultTariffTreeNode
{
    public int getSubject()
    {
        return Utils.parseInt( getDataInHash().get( "subject" ), 0 );
    }

    public float getValue()
    {
        try
        {
            return Float.parseFloat( getDataInHash().get( "value" ) );
        }
        catch( Exception e )
        {
            return 0f;
        }
    }

    @Override
    public void processRequest( TariffRequest request )
    {
        request.setResponseParam( "cost_addition", this );
        processForChilds( request );
    }
}
