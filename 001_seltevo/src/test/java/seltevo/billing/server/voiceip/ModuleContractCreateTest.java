/*
 * Checks contract creation from a pattern whose modules data carries a voiceip item. create()
 * stores a new pattern and runs ContractManager.createFromPattern on a fresh connection, so each
 * call yields one new contract or an exception. Each test sets the module setup first, because the
 * new login is numbered and given a password from it. A class-wide listener gathers
 * LoginUpdateEvents; patternAddsLogin clears the list before counting, since every test shares it.
 */
package seltevo.billing.server.voiceip;

import static host.TestHost.sql;
import static host.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import host.TestHost;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.call.server.event.LoginUpdateEvent;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

/**
 * A contract made from a pattern gets the login the pattern's voiceip item asks for.
 */
public class ModuleContractCreateTest
{
    private static final List<LoginUpdateEvent> events = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
        EventProcessor.getInstance().addListener( e -> {
            if( e instanceof LoginUpdateEvent )
                events.add( (LoginUpdateEvent)e );
        } );
    }

    private static Contract create( String item ) throws Exception
    {
        // Each call inserts its own pattern row titled P, so contract titles and ids differ
        // between calls.
        int pattern = sql( "INSERT INTO contract_pattern (title, data) VALUES ('P', ?)", "<data><modules>" + item + "</modules></data>" );
        try( Connection con = TestHost.con() )
        {
            return new ContractManager( con ).createFromPattern( pattern, null, new GregorianCalendar(), "pw" );
        }
    }

    @Test
    public void patternAddsLogin() throws Exception
    {
        // pswd.length=6 decides the length of the generated password checked below.
        TestHost.moduleSetup( "top.nocard.login=10000\npswd.length=6" );
        events.clear();
        Contract contract = create( "<voiceip mid=\"1\"><addLogin enable=\"1\" type=\"2\" access=\"1\"><attributes><table><data>"
            + "<attr attribute=\"Class\" value=\"gold\" realm=\"\"/><attr attribute=\"h323-ivr-out\" value=\"x\" realm=\"r\"/>"
            + "</data></table></attributes></addLogin></voiceip>" );
        // The title is the pattern title, a dash and the new contract id.
        assertEquals( "P-" + contract.getId(), contract.getTitle() );
        String lid = value( "SELECT id FROM user_login_1 WHERE cid=?", contract.getId() );
        // type 2 and access 1 of the item land in the login's type and status columns; the
        // password length follows pswd.length.
        assertEquals( "2 1 6", value( "SELECT CONCAT_WS(' ', type, status, LENGTH(pswd)) FROM user_login_1 WHERE id=?", lid ) );
        // Attributes are read back in insert order. An empty realm stays empty, and r is stored as
        // the realm, shown here after @.
        assertEquals( "Class=gold h323-ivr-out=x@r", value( "SELECT GROUP_CONCAT(CONCAT(attribute, '=', value, IF(realm='', '', CONCAT('@', realm))) ORDER BY id SEPARATOR ' ') FROM user_attr_1 WHERE lid=?", lid ) );
        // Creating the login fires exactly one LoginUpdateEvent, and it carries the new login.
        assertEquals( 1, events.size() );
        assertEquals( Integer.parseInt( lid ), events.get( 0 ).getLogin().getId() );
    }

    @Test
    public void disabledOrOtherModuleAddsNothing() throws Exception
    {
        TestHost.moduleSetup( "top.nocard.login=10000" );
        // enable=0 and mid=2 each leave module 1 without a login.
        Contract off = create( "<voiceip mid=\"1\"><addLogin enable=\"0\" type=\"2\" access=\"0\"/></voiceip>" );
        Contract other = create( "<voiceip mid=\"2\"><addLogin enable=\"1\" type=\"2\" access=\"0\"/></voiceip>" );
        assertNull( value( "SELECT id FROM user_login_1 WHERE cid IN (?, ?)", off.getId(), other.getId() ) );
    }

    @Test
    public void noFreeNumberStopsTheContract() throws Exception
    {
        // With the bound 3 and login 2 already taken by contract 0, no number is free. The pattern
        // fails with a message and the contract count stays the same, so no contract is kept.
        TestHost.moduleSetup( "top.nocard.login=3" );
        sql( "INSERT INTO user_login_1 (cid, login) VALUES (0, 2)" );
        String before = value( "SELECT COUNT(*) FROM contract" );
        try
        {
            create( "<voiceip mid=\"1\"><addLogin enable=\"1\" type=\"0\" access=\"0\"/></voiceip>" );
            fail();
        }
        catch( BGMessageException e )
        {
            assertTrue( e.getMessage().length() > 0 );
        }
        assertEquals( before, value( "SELECT COUNT(*) FROM contract" ) );
    }
}
