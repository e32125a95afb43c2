// Stand-in for the billing host: a directory kept in a module table <name>_<mid> (id, title); action Directory with do=List, Update or Delete.
package seltevo.billing.module.tariff.directory;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

public abstract class TableDirectory extends Directory
{
    private final DefaultListModel<ComboBoxItem> items = new DefaultListModel<>();
    private final JList<ComboBoxItem> list = new JList<>( items );

    public TableDirectory()
    {
        setLayout( new BorderLayout() );
        add( new JScrollPane( list ) );
        add( buttons( this::command, "Добавить", "Изменить", "Удалить" ), BorderLayout.SOUTH );
    }

    /** The table's name without the "_<mid>" suffix. */
    protected abstract String getTableName();

    @Override
    public Element getList()
    {
        Document doc = getDocument( request( "Directory", "List" ) );
        return ClientUtils.checkStatus( doc ) ? XMLUtils.selectElement( doc, "/data/list" ) : null;
    }

    @Override
    public void setData()
    {
        items.clear();
        Element list = getList();
        if( list != null )
        {
            for( Element item : XMLUtils.selectElements( list, "item" ) )
                items.addElement( new ComboBoxItem( item.getAttribute( "id" ), item.getAttribute( "title" ) ) );
        }
    }

    private void command( String name )
    {
        ComboBoxItem item = name.equals( "Добавить" ) ? null : list.getSelectedValue();
        if( item == null && !name.equals( "Добавить" ) )
            return;
        Request request = request( "Directory", name.equals( "Удалить" ) ? "Delete" : "Update" );
        request.setAttribute( "id", item == null ? "0" : String.valueOf( item.getObject() ) );
        if( name.equals( "Удалить" ) )
        {
            if( JOptionPane.showConfirmDialog( this, "Удалить " + item + "?", "Удаление", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                return;
        }
        else
        {
            String title = JOptionPane.showInputDialog( this, "Название", item == null ? "" : item.toString() );
            if( title == null || title.trim().isEmpty() )
                return;
            request.setAttribute( "title", title.trim() );
        }
        if( ClientUtils.checkStatus( getDocument( request ) ) )
            setData();
    }

    /** The editing actions name the directory's table. */
    @Override
    protected Request request( String action, String what )
    {
        Request request = super.request( action, what );
        request.setAttribute( "table", getTableName() );
        return request;
    }
}
