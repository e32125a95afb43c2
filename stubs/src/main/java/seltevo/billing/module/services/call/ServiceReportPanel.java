// Stand-in for the billing host: report of a contract's logins (sessions, time, cost) for a period (action LoginsAmount).
package seltevo.billing.module.services.call;

import java.awt.BorderLayout;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

public class ServiceReportPanel extends BGPanel
{
    private final BGControlPanelPeriod period = new BGControlPanelPeriod();
    private final BGTable table = new BGTable();
    private final JLabel total = new JLabel();
    /** The part of the report that only dial-up modules use; empty here. */
    private final JPanel dialUpPart = new JPanel();

    public ServiceReportPanel()
    {
        setLayout( new BorderLayout() );
        JPanel top = new JPanel();
        JButton show = new JButton( "Сформировать" );
        show.addActionListener( e -> setData() );
        dialUpPart.setBorder( new BGTitleBorder( " Dial-Up " ) );
        top.add( period );
        top.add( show );
        top.add( dialUpPart );
        add( top, BorderLayout.NORTH );
        add( new JScrollPane( table ) );
        add( total, BorderLayout.SOUTH );
        period.setDateCalendar1( TimeUtils.getStartMonth( new GregorianCalendar() ) );
    }

    protected void hideDialUPPart()
    {
        dialUpPart.setVisible( false );
    }

    @Override
    public void setData()
    {
        Request request = request( "LoginsAmount" );
        request.setContractId( getContractId() );
        request.setAttribute( "date1", period.getDateString1() );
        request.setAttribute( "date2", period.getDateString2() );
        Document doc = getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            table.updateData( doc.getDocumentElement() );
            Element sums = XMLUtils.selectElement( doc, "//*[@money_amount]" );
            total.setText( sums == null ? "" : "Сессий: " + sums.getAttribute( "count_amount" ) + "; время: " + sums.getAttribute( "time_amount" )
                + "; округлённое: " + sums.getAttribute( "round_time_amount" ) + "; сумма: " + sums.getAttribute( "money_amount" ) );
        }
    }
}
