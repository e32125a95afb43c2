// Stand-in for the billing host: the module's session log and error monitor (action GetLogAndError).
package seltevo.billing.module.services.call;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.module.common.table.BGTable;

public class CallServiceConfigMonitor extends BGPanel
{
    private final BGTable table = new BGTable();
    /** The part of the monitor that only dial-up modules use; empty here. */
    private final JPanel dialUpPart = new JPanel();

    public CallServiceConfigMonitor()
    {
        setLayout( new BorderLayout() );
        JPanel top = new JPanel();
        JButton refresh = new JButton( "Обновить" );
        refresh.addActionListener( e -> setData() );
        dialUpPart.setBorder( new BGTitleBorder( " Dial-Up " ) );
        top.add( refresh );
        top.add( dialUpPart );
        add( top, BorderLayout.NORTH );
        add( new JScrollPane( table ) );
        // The "dc" column comes as "<decimal RGB>;<text>": the cell shows the text on that colour.
        table.setDefaultRenderer( Object.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( JTable t, Object value, boolean selected, boolean focus, int row, int column )
            {
                String text = String.valueOf( value );
                int pos = "dc".equals( t.getColumnName( column ) ) ? text.indexOf( ';' ) : -1;
                super.getTableCellRendererComponent( t, pos < 0 ? text : text.substring( pos + 1 ), selected, focus, row, column );
                if( !selected )
                    setBackground( pos < 0 ? t.getBackground() : new Color( Utils.parseInt( text.substring( 0, pos ), 0xffffff ) ) );
                return this;
            }
        } );
    }

    protected void hideDialUpPart()
    {
        dialUpPart.setVisible( false );
    }

    @Override
    public void setData()
    {
        Document doc = getDocument( request( "GetLogAndError" ) );
        if( ClientUtils.checkStatus( doc ) )
            table.updateData( doc.getDocumentElement() );
    }
}
