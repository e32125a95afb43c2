// Stand-in for the billing host: login editor tab with the login's connect log for a period (action LoginConnectLog).
package seltevo.billing.module.services.call;

import java.awt.BorderLayout;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

public class SPP_ConnectLog extends ServicePanel
{
    private final BGControlPanelPeriod period = new BGControlPanelPeriod();
    private final BGTable table = new BGTable();

    public SPP_ConnectLog()
    {
        setLayout( new BorderLayout() );
        JPanel top = new JPanel();
        JButton show = new JButton( "Показать" );
        show.addActionListener( e -> setData() );
        top.add( period );
        top.add( show );
        add( top, BorderLayout.NORTH );
        add( new JScrollPane( table ) );
        period.setDateCalendar1( TimeUtils.getStartMonth( new GregorianCalendar() ) );
    }

    @Override
    public void setData()
    {
        Request request = loginRequest( "LoginConnectLog" );
        request.setAttribute( "date1", period.getDateString1() );
        request.setAttribute( "date2", period.getDateString2() );
        Document doc = getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
            table.updateData( doc.getDocumentElement() );
    }
}
