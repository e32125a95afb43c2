// Stand-in for the billing host: a contract's module service panel, a table card and an editor card with tabs.
package seltevo.billing.module.services;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

public class ServicePanel extends BGPanel
{
    protected CardLayout cardLayout1 = new CardLayout();
    /** The host puts the module's editor tabs here. */
    public JTabbedPane editorsTabbedPane;
    protected String rb_name = getClass().getPackageName() + ".setup";
    protected int objectId;
    protected boolean init;

    protected void setTabbedPanel()
    {
        editorsTabbedPane = new JTabbedPane();
    }

    /** Toolbar commands of the host. */
    public void newItem()
    {
    }

    public void editItem()
    {
    }

    public void deleteItem()
    {
    }

    /** Saves an editor tab; true when saved. */
    public boolean updateData()
    {
        return true;
    }

    /** Binds every editor tab to this contract and item id, and loads it. */
    protected void initServiceSubPanel( JTabbedPane tabs, int id )
    {
        for( ServicePanel tab : tabs( tabs ) )
        {
            tab.init( module, getModuleId(), getContractId() );
            tab.id = String.valueOf( id );
            tab.objectId = objectId;
            tab.setData();
        }
    }

    /** The editor's buttons: OK saves every tab, then OK and Cancel go back to the reloaded table. */
    public void actionPerformed( ActionEvent e )
    {
        String command = e.getActionCommand();
        for( ServicePanel tab : tabs( editorsTabbedPane ) )
        {
            if( "restore".equals( command ) )
                tab.setData();
            else if( "ok".equals( command ) && !tab.updateData() )
                return;
        }
        if( "ok".equals( command ) || "cancel".equals( command ) )
        {
            cardLayout1.show( this, "table" );
            setData();
        }
    }

    protected void showMessageDialog()
    {
        ClientUtils.showErrorMessageDialog( "Сначала закончите редактирование" );
    }

    /** The contract's objects to choose from (action ContractObjectList), "no object" first when withEmpty. */
    protected void buildObjectCombo( JComboBox<ComboBoxItem> combo, boolean withEmpty, String selectedId )
    {
        Request request = request( "ContractObjectList" );
        request.setContractId( getContractId() );
        Document doc = getDocument( request );
        combo.removeAllItems();
        if( withEmpty )
            combo.addItem( new ComboBoxItem( "0", "----" ) );
        for( Element item : ClientUtils.checkStatus( doc ) ? XMLUtils.selectElements( doc, "/data/list/item" ) : new ArrayList<Element>() )
            combo.addItem( new ComboBoxItem( item.getAttribute( "id" ), item.getAttribute( "title" ) ) );
        ClientUtils.setComboBoxSelection( combo, selectedId );
    }

    protected JPopupMenu createPopupMenu( BGTable table )
    {
        JPopupMenu menu = new JPopupMenu();
        table.setComponentPopupMenu( menu );
        return menu;
    }

    /** Moves the selected row's item to another contract (contractId). */
    protected void initTransferContractPopup( JPopupMenu menu, BGTable table, String action, String column, String param )
    {
        JMenuItem item = new JMenuItem( "Перенести на другой договор" );
        item.addActionListener( e -> sendToContract( table, action, column, param, false ) );
        menu.add( item );
    }

    /** Continues the selected row's item on another contract (contractId) from a date. */
    protected void initWrapContractPopup( JPopupMenu menu, BGTable table, String action, String column, String param )
    {
        JMenuItem item = new JMenuItem( "Переоформить на другой договор с даты" );
        item.addActionListener( e -> sendToContract( table, action, column, param, true ) );
        menu.add( item );
    }

    private void sendToContract( BGTable table, String action, String column, String param, boolean withDate )
    {
        String value = table.getSelectedValue( column );
        String cid = value == null ? null : JOptionPane.showInputDialog( this, "Код договора" );
        String date = cid != null && withDate ? JOptionPane.showInputDialog( this, "С даты", TimeUtils.formatDate( new Date() ) ) : "";
        if( cid == null || date == null )
            return;
        Request request = request( action );
        request.setContractId( getContractId() );
        request.setAttribute( param, value );
        request.setAttribute( "contractId", cid.trim() );
        if( withDate )
            request.setAttribute( "date", date.trim() );
        if( ClientUtils.checkStatus( getDocument( request ) ) )
            setData();
    }

    /** A request of an editor tab about its login (lid). */
    protected Request loginRequest( String action )
    {
        Request request = request( action );
        request.setAttribute( "lid", id );
        return request;
    }

    private static List<ServicePanel> tabs( JTabbedPane tabs )
    {
        List<ServicePanel> result = new ArrayList<>();
        for( int i = 0; tabs != null && i < tabs.getTabCount(); i++ )
        {
            if( tabs.getComponentAt( i ) instanceof ServicePanel )
                result.add( (ServicePanel)tabs.getComponentAt( i ) );
        }
        return result;
    }
}
