// Stand-in for the billing host: login editor tab with the login's limit of simultaneous sessions.
package seltevo.billing.module.services.call;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

public class SPP_ConnectLimit extends ServicePanel
{
    private final JSpinner limit = new JSpinner( new SpinnerNumberModel( 0, 0, 1000, 1 ) );

    public SPP_ConnectLimit()
    {
        add( new JLabel( "Одновременных сессий:" ) );
        add( limit );
    }

    /** Reads the login's "session" value (action GeneralLoginInfo). */
    @Override
    public void setData()
    {
        Document doc = getDocument( loginRequest( "GeneralLoginInfo" ) );
        if( ClientUtils.checkStatus( doc ) )
            limit.setValue( Utils.parseInt( XMLUtils.getAttribute( XMLUtils.selectElement( doc, "//login" ), "session", "0" ), 0 ) );
    }

    /** A new login (id 0) is saved by the general tab first, so there is nothing to limit yet. */
    @Override
    public boolean updateData()
    {
        if( "0".equals( id ) )
            return true;
        Request request = loginRequest( "UpdateConnectLimit" );
        request.setAttribute( "session", String.valueOf( limit.getValue() ) );
        return ClientUtils.checkStatus( getDocument( request ) );
    }
}
