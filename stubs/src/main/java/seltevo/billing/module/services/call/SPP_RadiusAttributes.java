// Stand-in for the billing host: RADIUS attributes (attribute, value, realm) of a login, or of a contract pattern's login.
package seltevo.billing.module.services.call;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

public class SPP_RadiusAttributes extends ServicePanel
{
    protected AttributesPanel attributesPanel;
    private List<String[]> loaded = new ArrayList<>();

    public SPP_RadiusAttributes()
    {
        try
        {
            jbInit();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    protected void jbInit() throws Exception
    {
        attributesPanel = new AttributesPanel( true );
        setLayout( new BorderLayout() );
        add( attributesPanel );
    }

    /** Starts the pattern's parameters empty. */
    public void initParams( int moduleId )
    {
        attributesPanel.model.setRowCount( 0 );
    }

    /** Shows the attributes/table/data/attr rows of a pattern element. */
    public void setParams( Element element )
    {
        attributesPanel.read( element );
    }

    /** Writes the rows under the element as attributes/table/data/attr. */
    public void serializeParams( Element element )
    {
        Element data = XMLUtils.createElement( XMLUtils.createElement( XMLUtils.createElement( element, "attributes" ), "table" ), "data" );
        for( String[] row : attributesPanel.rows() )
        {
            Element attr = XMLUtils.createElement( data, "attr" );
            attr.setAttribute( "attribute", row[0] );
            attr.setAttribute( "value", row[1] );
            attr.setAttribute( "realm", row[2] );
        }
    }

    /** The login's attributes (action RadiusInfo, a row per attribute). */
    @Override
    public void setData()
    {
        Document doc = getDocument( loginRequest( "RadiusInfo" ) );
        if( ClientUtils.checkStatus( doc ) )
            attributesPanel.read( doc.getDocumentElement() );
        loaded = attributesPanel.rows();
    }

    /**
     * Sets each row (action UpdateRadiusInfo, one attribute a request); a loaded attribute whose row was
     * removed is sent with an empty value. A new login (id 0) has none to save yet.
     */
    @Override
    public boolean updateData()
    {
        if( "0".equals( id ) )
            return true;
        List<String[]> rows = attributesPanel.rows();
        List<String[]> send = new ArrayList<>( rows );
        for( String[] old : loaded )
        {
            if( rows.stream().noneMatch( row -> row[0].equals( old[0] ) && row[2].equals( old[2] ) ) )
                send.add( new String[] { old[0], "", old[2] } );
        }
        for( String[] row : send )
        {
            Request request = loginRequest( "UpdateRadiusInfo" );
            request.setAttribute( "atribut", row[0] );
            request.setAttribute( "value", row[1] );
            request.setAttribute( "realm", row[2] );
            if( !ClientUtils.checkStatus( getDocument( request ) ) )
                return false;
        }
        loaded = rows;
        return true;
    }

    /** Editable table of attribute, value, realm. */
    public static class AttributesPanel extends JPanel
    {
        private final DefaultTableModel model = new DefaultTableModel( new String[] { "Атрибут", "Значение", "Realm" }, 0 );
        private final JTable table = new JTable( model );

        public AttributesPanel( boolean titled )
        {
            super( new BorderLayout() );
            if( titled )
                setBorder( new BGTitleBorder( " Атрибуты RADIUS " ) );
            JButton add = new JButton( "Добавить" );
            JButton remove = new JButton( "Удалить" );
            add.addActionListener( e -> model.addRow( new String[] { "", "", "" } ) );
            remove.addActionListener( e -> {
                if( table.getSelectedRow() >= 0 )
                    model.removeRow( table.getSelectedRow() );
            } );
            JPanel buttons = new JPanel();
            buttons.add( add );
            buttons.add( remove );
            add( new JScrollPane( table ) );
            add( buttons, BorderLayout.SOUTH );
        }

        private void read( Node node )
        {
            model.setRowCount( 0 );
            for( Element attr : XMLUtils.selectElements( node, ".//attr | .//row" ) )
                model.addRow( new String[] { attr.getAttribute( "attribute" ), attr.getAttribute( "value" ), attr.getAttribute( "realm" ) } );
        }

        private List<String[]> rows()
        {
            if( table.isEditing() )
                table.getCellEditor().stopCellEditing();
            List<String[]> rows = new ArrayList<>();
            for( int r = 0; r < model.getRowCount(); r++ )
            {
                String[] row = new String[3];
                for( int c = 0; c < 3; c++ )
                    row[c] = model.getValueAt( r, c ) == null ? "" : String.valueOf( model.getValueAt( r, c ) ).trim();
                rows.add( row );
            }
            return rows;
        }
    }
}
