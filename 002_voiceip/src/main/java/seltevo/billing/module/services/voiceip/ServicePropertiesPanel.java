/*
 * Lists a contract's logins in a table and uses the inherited card layout to switch between that
 * table card and an editor card holding editorsTabbedPane. setData reloads the table with a
 * ContractInfo request, limited by the actual-date filter only while that filter is enabled. New,
 * edit and delete act only while the editor card is hidden, and a successful delete reloads the
 * table. A block below the table sends SetBalance for the month chosen in its month panel.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.common.ActualDateFilter;
import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class ServicePropertiesPanel extends ServicePanel {

    private BGTable table=new BGTable();
    /**
     * The filter is built with this panel. setData refreshes its date before every request.
     */
    private ActualDateFilter filter=new ActualDateFilter(this);
    private JPanel tablePanel=new JPanel();
    private JPanel editorsPanel=new JPanel();
    /**
     * The month chosen here is sent as the date by setBalance.
     */
    private BGControlPanelMonth monthPanel=new BGControlPanelMonth();

    public ServicePropertiesPanel() {
        // setTabbedPanel is called before jbInit, and jbInit places editorsTabbedPane into the
        // editor card.
        setTabbedPanel();
        jbInit();
        table.setHeader(rb_name,"login");
        // One popup menu on the table carries both the MoveLogin transfer action and the WrapLogin
        // action, each given the key pair id and lid.
        JPopupMenu popupMenu = createPopupMenu( table );
        initTransferContractPopup( popupMenu, table, "MoveLogin", "id", "lid");
        initWrapContractPopup( popupMenu, table, "WrapLogin", "id","lid");
    }

    private void jbInit() {
        // The two cards share the inherited layout: "table" for the list and "editor" for the
        // sub-panels. The table card is shown first.
        setLayout( cardLayout1 );
        add( tablePanel, "table" );
        add( editorsPanel, "editor" );

        JScrollPane tableScroll=new JScrollPane();
        tableScroll.setViewportView( table );

        JButton setBalanceButton=new JButton("Установить баланс");
        JPanel setBalancePanel=new JPanel();
        setBalancePanel.setBorder(new BGTitleBorder("Ручная установка баланса"));
        setBalancePanel.setLayout(new GridBagLayout());
        setBalancePanel.add(monthPanel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        setBalancePanel.add(setBalanceButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        tablePanel.setLayout( new GridBagLayout() );
        // The filter sits at the left with no stretch, and only the table row takes extra height.
        tablePanel.add(filter,      new GridBagConstraints(0, 0, 1, 1, 1.0, 0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        tablePanel.add(tableScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        tablePanel.add(setBalancePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        BGButtonPanelRestoreOkCancelHelp controlPanel = new BGButtonPanelRestoreOkCancelHelp();
        editorsPanel.setLayout(new GridBagLayout());
        editorsPanel.add( editorsTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        editorsPanel.add(  controlPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 0, 0));
        cardLayout1.show( this, "table" );
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                table_mouseClicked(e);
            }
        });
        // Button events from the control panel are forwarded to this panel's inherited
        // actionPerformed.
        controlPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ServicePropertiesPanel.this.actionPerformed( e );
            }
        });
        setBalanceButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setBalance();
            }
        });
    }

    /**
     * When the contract or module id is negative, only the filter date is refreshed. Otherwise the
     * table card is shown and the list is reloaded.
     */
    public void setData() {
        filter.updateDate();
        if( getContractId() > -1 && getModuleId() > -1 ) {
            cardLayout1.show( this, "table" );
            Request request = new Request();
            request.setModule( module );
            request.setAction( "ContractInfo" );
            request.setModuleId( getModuleId() );
            request.setContractId( getContractId() );
            // object_id is always sent, taken from the inherited objectId.
            request.setAttribute("object_id",objectId);
            // The date limit is sent only while the filter is enabled, formatted as a two-digit
            // day and month and a four-digit year separated by dots.
            if(filter.isEnabled()) {
                request.setAttribute("actualItemsDate", TimeUtils.format( filter.getDateCalendar(),"dd.MM.yyyy" ) );
            }
            setDocument( getDocument( request ) );
        }
    }

    public void setDocument(Document doc) {
        // A rejected reply leaves the table as it was.
        if(ClientUtils.checkStatus(doc)) {
            table.updateData(XMLUtils.getNode(doc, "table"));
        }
    }

    public void newItem() {
        // CardLayout keeps only the shown card visible, so a visible editorsPanel means an edit is
        // open. In that case a message is shown instead.
        if( !editorsPanel.isVisible() ){
            // Id 0 opens the sub-panels for a new login.
            initServiceSubPanel( editorsTabbedPane, 0 );
            cardLayout1.show( this, "editor" );
        }else {
            showMessageDialog();
        }
    }

    public void editItem() {
        if( !editorsPanel.isVisible() ) {
            String id = ClientUtils.getRowId( table );
            // With no selected row the id is null and nothing happens. A non-numeric id is passed
            // on as -1.
            if( id != null ) {
                initServiceSubPanel( editorsTabbedPane, Utils.parseInt( id, -1 ) );
                cardLayout1.show( this, "editor" );
            }
        } else  {
            showMessageDialog();
        }
    }

    public void deleteItem() {
        if( !editorsPanel.isVisible() ) {
            String id = ClientUtils.getRowId( table );
            // Deletion needs a selected row and a Yes answer. Any other dialog result does
            // nothing.
            if( id != null && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                    "Удалить строку?", "Удаление", JOptionPane.YES_NO_OPTION )
                    == JOptionPane.YES_OPTION ) {
                Request request = new Request();
                request.setModule( module );
                request.setAction( "DeleteLogin" );
                request.setModuleId( getModuleId() );
                request.setContractId( getContractId() );
                // The row id is sent as text, without parsing.
                request.setAttribute( "id", id );
                Document doc = getDocument( request );
                if( ClientUtils.checkStatus( doc ) ) {
                    // On success the table card is shown again and setData reloads the list. On
                    // failure the table is left unchanged.
                    cardLayout1.show( this, "table" );
                    setData();
                }
            }
        } else {
            showMessageDialog();
        }
    }

    private void table_mouseClicked( MouseEvent e ) {
        // Only a double click opens the editor, using the same path as editItem.
        if( e.getClickCount() == 2 ) {
            editItem();
        }
    }

    /**
     * Sends SetBalance for the contract with the month panel's date. The status check's result is
     * not used, and the table is not reloaded.
     */
    private void setBalance() {
        Request req = new Request();
        req.setModule( module );
        req.setModuleId( getModuleId() );
        req.setAction( "SetBalance" );
        req.setContractId( getContractId() );
        req.setAttribute( "date", monthPanel.getDateString() );

        ClientUtils.checkStatus(getDocument(req));
    }

}
