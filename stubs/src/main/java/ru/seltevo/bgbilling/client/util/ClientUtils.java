// Stand-in for the billing host: helpers of the desktop client (answers, combo boxes, icons).
package ru.seltevo.bgbilling.client.util;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGTable;

public class ClientUtils
{
    /** True for an answer with status "ok"; otherwise shows the answer's text. */
    public static boolean checkStatus( Document doc )
    {
        Element root = doc == null ? null : doc.getDocumentElement();
        if( root != null && "ok".equals( root.getAttribute( "status" ) ) )
            return true;
        showErrorMessageDialog( root == null ? "Нет ответа сервера" : root.getTextContent() );
        return false;
    }

    public static void showErrorMessageDialog( String message )
    {
        System.err.println( message );
        if( !GraphicsEnvironment.isHeadless() )
            JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), message, "Ошибка", JOptionPane.ERROR_MESSAGE );
    }

    /** The id of the table's selected row, null when none is selected. */
    public static String getRowId( BGTable table )
    {
        return table.getSelectedValue( "id" );
    }

    /** Fills the combo with the list's items (id, title) and selects the given id. */
    public static void buildComboBox( JComboBox<ComboBoxItem> combo, Element list, String selectedId )
    {
        combo.removeAllItems();
        if( list != null )
        {
            for( Element item : XMLUtils.selectElements( list, "item" ) )
                combo.addItem( new ComboBoxItem( item.getAttribute( "id" ), item.getAttribute( "title" ) ) );
        }
        setComboBoxSelection( combo, selectedId );
    }

    /** Selects the item with that id; false when there is none. */
    public static boolean setComboBoxSelection( JComboBox<?> combo, String id )
    {
        for( int i = 0; i < combo.getItemCount(); i++ )
        {
            Object item = combo.getItemAt( i );
            if( item instanceof ComboBoxItem && String.valueOf( ( (ComboBoxItem)item ).getObject() ).equals( id ) )
            {
                combo.setSelectedIndex( i );
                return true;
            }
        }
        return false;
    }

    public static String getIdFromComboBox( JComboBox<?> combo )
    {
        Object item = combo.getSelectedItem();
        return item instanceof ComboBoxItem ? String.valueOf( ( (ComboBoxItem)item ).getObject() ) : null;
    }

    /** The icon /img/NAME.gif, or a blank one when the image is missing. */
    public static ImageIcon getIcon( String name )
    {
        URL url = ClientUtils.class.getResource( "/img/" + name + ".gif" );
        return url != null ? new ImageIcon( url ) : new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
    }
}
