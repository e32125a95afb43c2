// Stand-in for the billing host: a tariff node that answers the voice config for its subtree.
package seltevo.billing.server.tariff;

public class VoiceTariffConfigTreeNode extends DefaultTariffTreeNode
{
    @Override
    public void processRequest( TariffRequest request )
    {
        request.setResponseParam( "config", new VoiceTariffConfig( getDataInHash() ) );
        processForChilds( request );
    }
}
