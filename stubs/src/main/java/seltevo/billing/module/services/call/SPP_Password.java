// Stand-in for the billing host: login editor tab showing the login's password (action LoginPassword).
package seltevo.billing.module.services.call;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

public class SPP_Password extends ServicePanel
{
    protected BGTable table = new BGTable();

    public SPP_Password()
    {
        setLayout( new BorderLayout() );
        add( new JScrollPane( table ) );
        table.setHeader( rb_name, "password" );
    }

    @Override
    public void setData()
    {
        Document doc = getDocument( loginRequest( "LoginPassword" ) );
        if( ClientUtils.checkStatus( doc ) )
            table.updateData( doc.getDocumentElement() );
    }
}
