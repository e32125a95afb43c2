/*
 * Tests the voiceip admin Swing screens without a display. Request.transport, the static function
 * the requests pass through, is replaced with a lambda that records each request's parameters in
 * sent and answers from the answers map by action. One test instead wraps the saved HTTP
 * transport, starts the test host and points Request.server at it. The tests check the parameters
 * each screen sends, how replies fill tables and fields, how the pattern XML is read and written
 * back, and a tariff tree node. The find and field helpers reach nested components and private
 * fields.
 */
package seltevo.billing.module.services.voiceip;

import static host.TestHost.sql;
import static host.TestHost.value;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import host.TestHost;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternModuleTabPanel;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

/** What the admin screens send and how they read the answers; headless, the server replaced by canned answers but in one test. */
public class ClientScreensTest
{
    /**
     * Headless mode is set when the test class is initialised, before any test builds a Swing
     * component.
     */
    static
    {
        System.setProperty( "java.awt.headless", "true" );
    }

    /**
     * Captured when the class loads, before setUp first replaces Request.transport, so it keeps
     * the real HTTP transport.
     */
    private static final Function<Request, Document> HTTP = Request.transport;

    /**
     * JUnit 4 creates a new instance for each test, so both collections start empty in every test.
     */
    private final List<Map<String, String>> sent = new ArrayList<>();
    private final Map<String, String> answers = new HashMap<>();

    @Before
    public void setUp()
    {
        // Set again before each test because the transport is static and a previous test may have
        // replaced it.
        Request.transport = request -> {
            // The parameters are copied, so later changes to the request do not alter the record.
            sent.add( new HashMap<>( request.getParameters() ) );
            // Actions without a canned answer get a plain ok reply.
            return xml( answers.getOrDefault( request.getParameters().get( "action" ), "<data status='ok'/>" ) );
        };
    }

    @Test
    public void generalTabSavesLoginKeepingStoredPasswordAndRejectsMismatch() throws Exception
    {
        answers.put( "LoginTypeList", "<data status='ok'><list><item id='3' title='SIP'/></list></data>" );
        answers.put( "GeneralLoginInfo", "<data status='ok'><login login='100' date1='01.02.2024' date2='' status='1'"
            + " comment=' c ' alias='200 201' type='3' object_id='0'/></data>" );
        SPP_General general = new SPP_General();
        general.init( "voiceip", 1, 5 );
        general.setId( "7" );
        general.setData();
        // The requests made while loading are dropped, so the first entry left is the update.
        sent.clear();

        // The comment is sent trimmed, the access value comes from status 1, and without typed
        // passwords no login_pswd is sent, so the stored password stays.
        assertTrue( general.updateData() );
        Map<String, String> params = sent.get( 0 );
        assertEquals( "UpdateLoginInfo", params.get( "action" ) );
        assertEquals( "7", params.get( "lid" ) );
        assertEquals( "5", params.get( "cid" ) );
        assertEquals( "01.02.2024", params.get( "date1" ) );
        assertEquals( "3", params.get( "type" ) );
        assertEquals( "1", params.get( "access" ) );
        assertEquals( "c", params.get( "comment" ) );
        assertEquals( "200 201", params.get( "alias" ) );
        assertFalse( params.containsKey( "login_pswd" ) );

        field( general, "jPasswordField1", JPasswordField.class ).setText( "secret1" );
        field( general, "jPasswordField2", JPasswordField.class ).setText( "secret2" );
        // Different passwords make updateData return false before anything is sent; the count
        // stays at the one earlier update.
        assertFalse( general.updateData() );
        assertEquals( 1, sent.size() );
    }

    @Test
    public void loginsScreenListsContractLoginsAndEditsTheSelectedOne()
    {
        // One canned row: f0 holds the login id 12 and f1 the login 100.
        answers.put( "ContractInfo", "<data status='ok'><table><data><row f0='12' f1='100' f2='200' f3='01.01.2024 - '"
            + " f4='по умолчанию' f5='разрешен' f6=''/></data></table></data>" );
        ServicePropertiesPanel panel = new ServicePropertiesPanel();
        panel.editorsTabbedPane.addTab( "limit", new SPP_ConnectLimit() );
        panel.init( "voiceip", 1, 5 );
        panel.setData();

        Map<String, String> params = sent.get( 0 );
        assertEquals( "ContractInfo", params.get( "action" ) );
        assertEquals( "5", params.get( "cid" ) );
        // The contract info request carries only the action and the contract, without
        // actualItemsDate.
        assertFalse( params.containsKey( "actualItemsDate" ) );
        BGTable table = find( panel, BGTable.class );
        assertEquals( 1, table.getRowCount() );
        assertEquals( "100", table.getValueAt( 0, 1 ) );

        table.setRowSelectionInterval( 0, 0 );
        panel.editItem();
        // The edit request sends the id from f0 of the selected row, 12.
        assertEquals( "12", sent.get( sent.size() - 1 ).get( "lid" ) );
    }

    @Test
    public void newLoginEditorOpensAndEditedLoginKeepsItsObject() throws Exception
    {
        TestHost.start();
        // This test talks to the real server through the transport saved in HTTP, recording each
        // action with the status of its reply.
        Request.server = TestHost.url();
        List<String> statuses = new ArrayList<>();
        Request.transport = request -> {
            Document doc = HTTP.apply( request );
            statuses.add( request.getParameters().get( "action" ) + " " + doc.getDocumentElement().getAttribute( "status" ) );
            return doc;
        };
        int cid = sql( "INSERT INTO contract (title) VALUES ('objects')" );
        int object = sql( "INSERT INTO object (cid, title) VALUES (?, 'office')", cid );
        sql( "INSERT INTO user_login_1 (cid, login, date1, object_id) VALUES (?, 700, '2026-01-01', ?)", cid, object );
        ServicePropertiesPanel panel = new ServicePropertiesPanel();
        panel.editorsTabbedPane.addTab( "general", new SPP_General() );
        panel.editorsTabbedPane.addTab( "password", new SPP_Password() );
        panel.init( "voiceip", 1, cid );
        panel.setData();
        // A new login is created first, and row 0 is then edited and saved; every reply must be
        // ok.
        panel.newItem();
        panel.actionPerformed( new ActionEvent( panel, 0, "ok" ) );
        find( panel, BGTable.class ).setRowSelectionInterval( 0, 0 );
        panel.editItem();
        panel.actionPerformed( new ActionEvent( panel, 0, "ok" ) );

        assertTrue( statuses.toString(), statuses.contains( "UpdateLoginInfo ok" ) && statuses.stream().allMatch( s -> s.endsWith( " ok" ) ) );
        // Ordered by id, the stored login still has its object while the new one has object 0.
        assertEquals( object + " 0", value( "SELECT GROUP_CONCAT(object_id ORDER BY id SEPARATOR ' ') FROM user_login_1 WHERE cid=?", cid ) );
    }

    @Test
    public void patternItemReadsAndWritesAddLogin()
    {
        answers.put( "LoginTypeList", "<data status='ok'><list><item id='3' title='SIP'/></list></data>" );
        PatternModuleTabPanel tabs = new PatternModuleTabPanel( new PatternModuleTabPanelItemFactory(), 1, "VoIP" );
        // The pattern data holds an addLogin element with type, access and one attribute row.
        tabs.setData( xml( "<pattern><data><modules><voiceip mid='1'><addLogin enable='1' type='3' access='1'><attributes><table><data>"
            + "<attr attribute='h323-credit-amount' value='10' realm='r'/></data></table></attributes></addLogin></voiceip></modules></data></pattern>" )
            .getDocumentElement() );

        Document out = XMLUtils.newDocument();
        Element data = out.createElement( "data" );
        out.appendChild( data );
        // Writing the tab back must produce the same addLogin under voiceip with mid 1 and enable
        // 1.
        tabs.serialise( XMLUtils.createElement( data, "modules" ) );
        Element addLogin = XMLUtils.selectElement( out, "data/modules/voiceip[@mid=1]/addLogin[@enable=1]" );
        assertNotNull( addLogin );
        assertEquals( "3", addLogin.getAttribute( "type" ) );
        assertEquals( "1", addLogin.getAttribute( "access" ) );
        Element attr = XMLUtils.selectElement( addLogin, "attributes/table/data/attr" );
        assertEquals( "h323-credit-amount", attr.getAttribute( "attribute" ) );
        assertEquals( "10", attr.getAttribute( "value" ) );
        assertEquals( "r", attr.getAttribute( "realm" ) );
    }

    @Test
    public void titleEditorSendsTrimmedTitle()
    {
        EditorTitle editor = new EditorTitle();
        // Spaces around the title must be removed before it is sent, and pressing ok must hide the
        // editor.
        editor.init( "voiceip", 1, -1 );
        editor.setAction( "UpdateDestinationTitle" );
        editor.setId( "new" );
        editor.title.setText( "  Москва " );
        editor.bGControlPanel_05_actionPerformed( new ActionEvent( editor, 0, "ok" ) );

        Map<String, String> params = sent.get( 0 );
        assertEquals( "UpdateDestinationTitle", params.get( "action" ) );
        assertEquals( "1", params.get( "mid" ) );
        assertEquals( "new", params.get( "id" ) );
        assertEquals( "Москва", params.get( "title" ) );
        assertFalse( editor.isVisible() );
    }

    @Test
    public void callTypeNodeLoadsAndSerialisesItsData()
    {
        CallTypeTariffTreeNode node = new CallTypeTariffTreeNode();
        node.setData( "2" );
        // Opening and saving the editor must leave the data "2" unchanged, and the view labels it
        // as incoming calls.
        node.getEditor();
        node.saveEditor();
        assertEquals( "2", node.getData() );
        assertEquals( "Входящие звонки", ( (JLabel)node.getView() ).getText() );
    }

    private static Document xml( String text )
    {
        // The text is encoded as UTF-8 before parsing, so non-Latin text in answers survives.
        return XMLUtils.parseDocument( new ByteArrayInputStream( text.getBytes( UTF_8 ) ) );
    }

    private static <T> T field( Object owner, String name, Class<T> type ) throws Exception
    {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField( name );
        field.setAccessible( true );
        return type.cast( field.get( owner ) );
    }

    private static <T> T find( Container parent, Class<T> type )
    {
        for( Component child : parent.getComponents() )
        {
            // Depth first: a matching child is returned without searching inside it, other
            // containers are searched recursively, and null means no match anywhere.
            T found = type.isInstance( child ) ? type.cast( child ) : child instanceof Container ? find( (Container)child, type ) : null;
            if( found != null )
                return found;
        }
        return null;
    }
}
