// Stand-in for the billing host: geographic codes (number prefix to destination); action GeographicCode with do=List, Update or Delete.
package seltevo.billing.module.tariff.voice;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.tariff.directory.Directory;

public abstract class ServiceConfigGeographicCode extends BGPanel
{
    private final BGTable table = new BGTable();
    private final BGTextField code = new BGTextField();
    private final JComboBox<ComboBoxItem> dest = new JComboBox<>();

    public ServiceConfigGeographicCode()
    {
        code.setColumns( 12 );
        JPanel editor = new JPanel();
        editor.add( new JLabel( "Код" ) );
        editor.add( code );
        editor.add( new JLabel( "Направление" ) );
        editor.add( dest );
        editor.add( buttons( this::command, "Новый", "Сохранить", "Удалить" ) );
        setLayout( new BorderLayout() );
        add( new JScrollPane( table ) );
        add( editor, BorderLayout.SOUTH );
        table.getSelectionModel().addListSelectionListener( e -> {
            Element row = table.getSelectedElement();
            code.setText( row == null ? "" : row.getAttribute( "code" ) );
            if( row != null )
                ClientUtils.setComboBoxSelection( dest, row.getAttribute( "dest_id" ) );
        } );
    }

    /** Hook: the directory of destinations the codes point to. */
    protected abstract Directory getDestDir();

    @Override
    public void setData()
    {
        Directory dir = getDestDir();
        dir.init( module, getModuleId(), -1 );
        ClientUtils.buildComboBox( dest, dir.getList(), "" );
        Document doc = getDocument( request( "GeographicCode", "List" ) );
        if( ClientUtils.checkStatus( doc ) )
            table.updateData( doc.getDocumentElement() );
    }

    private void command( String name )
    {
        String id = table.getSelectedValue( "id" );
        if( name.equals( "Новый" ) || name.equals( "Удалить" ) && id == null )
        {
            table.clearSelection();
            return;
        }
        Request request = request( "GeographicCode", name.equals( "Удалить" ) ? "Delete" : "Update" );
        request.setAttribute( "id", id == null ? "0" : id );
        if( name.equals( "Сохранить" ) )
        {
            request.setAttribute( "code", code.getText().trim() );
            request.setAttribute( "dest_id", ClientUtils.getIdFromComboBox( dest ) );
        }
        if( ClientUtils.checkStatus( getDocument( request ) ) )
            setData();
    }
}
