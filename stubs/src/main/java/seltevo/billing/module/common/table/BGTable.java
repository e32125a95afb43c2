// Stand-in for the billing host: table of the desktop client filled from the rows of an answer.
package seltevo.billing.module.common.table;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

public class BGTable extends JTable
{
    private final List<Element> rows = new ArrayList<>();
    private String[] titles;

    public BGTable()
    {
        super( new DefaultTableModel() );
    }

    /** Column titles (";"-separated) from the module's resource bundle when it has the key. */
    public void setHeader( String bundle, String key )
    {
        try
        {
            titles = ResourceBundle.getBundle( bundle ).getString( key ).split( ";" );
        }
        catch( MissingResourceException e )
        {
            titles = null;
        }
    }

    /** Shows every row element under the node, a column per attribute name. */
    public void updateData( Node node )
    {
        rows.clear();
        if( node != null )
            rows.addAll( XMLUtils.selectElements( node, ".//row" ) );
        List<String> names = new ArrayList<>();
        for( Element row : rows )
        {
            NamedNodeMap attributes = row.getAttributes();
            for( int i = 0; i < attributes.getLength(); i++ )
            {
                if( !names.contains( attributes.item( i ).getNodeName() ) )
                    names.add( attributes.item( i ).getNodeName() );
            }
        }
        Object[][] data = new Object[rows.size()][names.size()];
        for( int r = 0; r < rows.size(); r++ )
        {
            for( int c = 0; c < names.size(); c++ )
                data[r][c] = rows.get( r ).getAttribute( names.get( c ) );
        }
        Object[] header = names.toArray();
        for( int c = 0; titles != null && c < titles.length && c < header.length; c++ )
            header[c] = titles[c];
        ( (DefaultTableModel)getModel() ).setDataVector( data, header );
    }

    @Override
    public boolean isCellEditable( int row, int column )
    {
        return false;
    }

    public Element getSelectedElement()
    {
        int row = getSelectedRow();
        return row < 0 ? null : rows.get( row );
    }

    /** An attribute of the selected row; the "id" of rows that number their columns is f0. */
    public String getSelectedValue( String column )
    {
        Element row = getSelectedElement();
        if( row == null )
            return null;
        return !row.hasAttribute( column ) && "id".equals( column ) ? row.getAttribute( "f0" ) : row.getAttribute( column );
    }
}
