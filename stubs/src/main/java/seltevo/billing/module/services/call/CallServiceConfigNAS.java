// Stand-in for the billing host: the module's NAS list and NAS editor (action NAS with do=List, Update or Delete).
package seltevo.billing.module.services.call;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

public class CallServiceConfigNAS extends BGPanel
{
    private final BGTable table = new BGTable();
    private final BGTextField title = new BGTextField();
    private final BGTextField address = new BGTextField();
    private final BGTextField identifier = new BGTextField();
    private final BGTextField secret = new BGTextField();
    private final JComboBox<ComboBoxItem> vendor = new JComboBox<>();
    private final JTextArea config = new JTextArea( 6, 40 );

    public CallServiceConfigNAS()
    {
        buildVendorsList( vendor );
        JPanel fields = new JPanel( new GridLayout( 0, 2 ) );
        fields.add( new JLabel( "Название" ) );
        fields.add( title );
        fields.add( new JLabel( "IP-адрес" ) );
        fields.add( address );
        fields.add( new JLabel( "NAS-Identifier" ) );
        fields.add( identifier );
        fields.add( new JLabel( "Секрет RADIUS" ) );
        fields.add( secret );
        fields.add( new JLabel( "Производитель" ) );
        fields.add( vendor );
        JPanel editor = new JPanel( new BorderLayout() );
        editor.add( fields, BorderLayout.NORTH );
        editor.add( new JScrollPane( config ) );
        editor.add( buttons( this::command, "Новый", "Сохранить", "Удалить" ), BorderLayout.SOUTH );
        setLayout( new BorderLayout() );
        add( new JScrollPane( table ) );
        add( editor, BorderLayout.SOUTH );
        table.getSelectionModel().addListSelectionListener( e -> showSelected() );
    }

    /** Hook: the module adds the vendors of its NAS (ComboBoxItem, id = vendor code). */
    protected void buildVendorsList( JComboBox<ComboBoxItem> comboBox )
    {
    }

    @Override
    public void setData()
    {
        Document doc = getDocument( request( "NAS", "List" ) );
        if( ClientUtils.checkStatus( doc ) )
            table.updateData( doc.getDocumentElement() );
    }

    private void showSelected()
    {
        Element row = table.getSelectedElement();
        title.setText( row == null ? "" : row.getAttribute( "title" ) );
        address.setText( row == null ? "" : row.getAttribute( "address" ) );
        identifier.setText( row == null ? "" : row.getAttribute( "identifier" ) );
        secret.setText( row == null ? "" : row.getAttribute( "secret" ) );
        config.setText( row == null ? "" : row.getTextContent() );
        if( row != null )
            ClientUtils.setComboBoxSelection( vendor, row.getAttribute( "vendor" ) );
    }

    private void command( String name )
    {
        String id = table.getSelectedValue( "id" );
        if( name.equals( "Новый" ) || name.equals( "Удалить" ) && id == null )
        {
            table.clearSelection();
            return;
        }
        Request request = request( "NAS", name.equals( "Удалить" ) ? "Delete" : "Update" );
        request.setAttribute( "id", id == null ? "0" : id );
        if( name.equals( "Сохранить" ) )
        {
            request.setAttribute( "title", title.getText().trim() );
            request.setAttribute( "address", address.getText().trim() );
            request.setAttribute( "identifier", identifier.getText().trim() );
            request.setAttribute( "secret", secret.getText() );
            request.setAttribute( "vendor", ClientUtils.getIdFromComboBox( vendor ) );
            request.setAttribute( "config", config.getText() );
        }
        if( ClientUtils.checkStatus( getDocument( request ) ) )
            setData();
    }
}
