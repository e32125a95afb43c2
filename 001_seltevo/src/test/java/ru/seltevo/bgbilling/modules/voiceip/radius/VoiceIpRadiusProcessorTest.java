/*
 * Drives the RADIUS processor against the test database. A one-time setup builds a service, a
 * tariff tree pricing the 7495 destination, an unpriced 7812 destination, four login types and a
 * default NAS. Each test adds its own contracts, logins and NASes and feeds request text through a
 * processor. Results are checked on the reply packet, the radius_log_1 rows, this month's session
 * table and contract_balance. Nothing is removed between tests, so each test uses its own login
 * numbers. A listener keeps every RadiusAuthenticationEvent so a test can reach the log row of the
 * last answered request.
 */
package ru.seltevo.bgbilling.modules.voiceip.radius;

import static host.TestHost.sql;
import static host.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import host.RadiusLauncher;
import host.TestHost;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.modules.voiceip.radius.event.RadiusAuthenticationEvent;
import seltevo.billing.server.radius.RadiusSetup;

/**
 * The module's RADIUS processor on packets read as the launcher's "radius" command
 * reads them. Calls to 7495... cost 1.20 a minute, billed by the minute (first=60, step=60).
 */
public class VoiceIpRadiusProcessorTest
{
    /**
     * The two texts differ only in h323-call-origin. The tests use OUT for outgoing calls and IN
     * for incoming ones, and an auth without either set of lines is rejected with 13.
     */
    static final String OUT = "h323-call-type=VoIP\nh323-call-origin=answer\n";
    static final String IN = "h323-call-type=VoIP\nh323-call-origin=originate\n";
    /**
     * The find mode ids are 0 for the Called-Station-Id alias, 1 for User-Name as a login and 2
     * for the Calling-Station-Id alias; a NAS's find.order picks the ids and their order.
     * Disconnect causes 10 and 16 are ignored. The default Reply-Message is what incoming calls
     * get, since their login type has no attrs.
     */
    static final String SETUP = "findmode.0.title=In\nfindmode.0.value=Called-Station-Id=ALIAS\n"
        + "findmode.1.title=Login\nfindmode.1.value=User-Name=LOGIN\nfindmode.2.title=Alias\nfindmode.2.value=Calling-Station-Id=ALIAS\n"
        + "balance.summa.shift=5\nvoip.ignore.dc=10;16\ndefault.login.attributes=Reply-Message=in ${ALIAS}\n";
    /**
     * Static because JUnit makes a new instance for each test; the list grows across all tests and
     * is never cleared, so readers take its last element.
     */
    static final List<RadiusAuthenticationEvent> events = new ArrayList<>();
    /**
     * Filled once by start() and read by every test.
     */
    static int sid, tree, typeMain, typeAlias, typeNoPswd, typeIgnore;
    /**
     * Counter behind nas(). The NAS made in start() is number 1, so auth(1, ...) and stop(1, ...)
     * reach it, and each later nas() call takes the next number.
     */
    static int nases;

    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
        // Registered once for the class, so it receives events from every processor the tests
        // create.
        EventProcessor.getInstance().addListener( e -> {
            if( e instanceof RadiusAuthenticationEvent )
                events.add( (RadiusAuthenticationEvent)e );
        } );
        sid = sql( "INSERT INTO service (mid, title) VALUES (1, 'VoIP')" );
        tree = sql( "INSERT INTO tariff_tree (title) VALUES ('Calls')" );
        // The phone cost node below hangs under this config node and names tariff 1, the tariff
        // the 7495 price row is filed under.
        int config = sql( "INSERT INTO tariff_tree_node (tree_id, type, data) VALUES (?, 'seltevo.billing.server.tariff.VoiceTariffConfigTreeNode', ?)",
            tree, "first=60\nstep=60\nuse_for_auth=1" );
        sql( "INSERT INTO tariff_tree_node (tree_id, parent_id, type, data) VALUES (?, ?, 'seltevo.billing.server.tariff.voice.PhoneCostTariffTreeNode', 'tariff=1')", tree, config );
        int dest = sql( "INSERT INTO voiceip_dest_1 (title) VALUES ('Moscow')" );
        sql( "INSERT INTO voiceip_geographic_code_1 (code, dest_id) VALUES ('7495', ?)", dest );
        sql( "INSERT INTO voiceip_outgoing_tariff_1 (tariff, dest, prefix, date1, cost) VALUES (1, ?, 7495, '2000-01-01', 1.2)", dest );
        // 7812 gets a destination but no price row, so rejectionCodes sees a call there rejected
        // with 11.
        sql( "INSERT INTO voiceip_geographic_code_1 (code, dest_id) VALUES ('7812', ?)", sql( "INSERT INTO voiceip_dest_1 (title) VALUES ('Unpriced')" ) );
        // Main sets all four fm_ columns to 1 and dc_filter, and carries Session-Timeout and a
        // Reply-Message built from ${ALIAS}. Alias sets fm_auo to 2, No password turns pswd_check
        // off and Ignore sets ignore_account; unset columns keep their table defaults.
        typeMain = sql( "INSERT INTO voiceip_login_type_1 (title, fm_auo, fm_aco, fm_aui, fm_aci, ignore_account, dc_filter, attrs)"
            + " VALUES ('Main', 1, 1, 1, 1, 0, 1, ?)", "Session-Timeout=3600\nReply-Message=${ALIAS}" );
        typeAlias = sql( "INSERT INTO voiceip_login_type_1 (title, fm_auo) VALUES ('Alias', 2)" );
        typeNoPswd = sql( "INSERT INTO voiceip_login_type_1 (title, fm_auo, pswd_check) VALUES ('No password', 1, 0)" );
        typeIgnore = sql( "INSERT INTO voiceip_login_type_1 (title, fm_aco, ignore_account) VALUES ('Ignore', 1, 1)" );
        // NAS 1 tries find mode 1 and then 2, so outgoing requests are matched by login first and
        // then by calling alias.
        nas( "find.order=1,2\nservice=" + sid );
    }

    /** A NAS at 10.0.0.<n> with its config text; n. */
    static int nas( String config ) throws Exception
    {
        // Address and identifier come from the same counter, so auth() reaches a NAS by
        // NAS-IP-Address and stop() reaches the same row by NAS-Identifier.
        sql( "INSERT INTO nas_config_1 (title, address, identifier, vendor, secret, config) VALUES ('gw', ?, ?, 9, 'x', ?)",
            "10.0.0." + ( ++nases ), "gw" + nases, config );
        return nases;
    }

    /** An open contract with its service and tariff, paid; its id. */
    static int contract( String paid ) throws Exception
    {
        // The payment is dated today and passed as text, so a negative sum such as -3 can be used.
        int cid = sql( "INSERT INTO contract (title) VALUES ('R')" );
        sql( "INSERT INTO contract_payment (cid, dt, summa) VALUES (?, CURDATE(), ?)", cid, paid );
        // Service and tariff start in 2000 and so cover today; rejectionCodes deletes one of these
        // rows to get the matching rejection.
        sql( "INSERT INTO contract_service (cid, sid, date1) VALUES (?, ?, '2000-01-01')", cid, sid );
        sql( "INSERT INTO contract_tariff (cid, tree_id, date1) VALUES (?, ?, '2000-01-01')", cid, tree );
        return cid;
    }

    static int login( int cid, long number, int type, String alias ) throws Exception
    {
        // Every login gets password pw, which auth() sends. The number becomes the login, and
        // auth() also uses it as User-Name and Calling-Station-Id.
        int lid = sql( "INSERT INTO user_login_1 (cid, login, pswd, type, date1) VALUES (?, ?, 'pw', ?, '2000-01-01')", cid, number, type );
        if( alias != null )
            sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, ?)", lid, alias );
        return lid;
    }

    static VoiceIpRadiusProcessor processor() throws Exception
    {
        // A new processor per call. Tests that need an auth and its stop to meet reuse one
        // instance; the others start without saved connections.
        return new VoiceIpRadiusProcessor( new RadiusSetup( 1, SETUP ), 1 );
    }

    /** Runs the packets of a text through the processor; the last response. */
    static RadiusPacket run( VoiceIpRadiusProcessor processor, String text )
    {
        // Stays null when the text yields no packets or the last packet gets no answer.
        RadiusPacket response = null;
        for( RadiusPacket request : RadiusLauncher.parse( text ) )
            response = processor.process( request );
        return response;
    }

    static String auth( int nas, String user, String to, String more )
    {
        // User-Name and Calling-Station-Id carry the same value, so both the login mode and the
        // calling-alias mode see it.
        return "Access-Request\nNAS-IP-Address=10.0.0." + nas + "\nUser-Name=" + user + "\nUser-Password=pw\nCalling-Station-Id=" + user
            + "\nCalled-Station-Id=" + to + "\n" + more;
    }

    static String stop( int nas, String user, String conf, int seconds, String more )
    {
        // Every stop calls 74951234567 as an outgoing call, so its cost follows the 1.20 a minute
        // rate.
        return "Accounting-Request\nNAS-Identifier=gw" + nas + "\nUser-Name=" + user + "\nCalling-Station-Id=" + user
            + "\nCalled-Station-Id=74951234567\nAcct-Status-Type=2\nAcct-Session-Time=" + seconds + "\nh323-conf-id=" + conf + "\n" + OUT + more;
    }

    /** The login's session row of this month, the columns joined by spaces; null when none. */
    static String session( int lid, String columns ) throws Exception
    {
        // The table is named after the current month, the month of the calls written now; its
        // existence is checked first because the module may not have made it yet.
        String table = "log_session_1_" + new SimpleDateFormat( "yyyyMM" ).format( new Date() );
        if( value( "SELECT 1 FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?", table ) == null )
            return null;
        // value() returns null when the login has no row.
        return value( "SELECT CONCAT_WS(' ', " + columns + ") FROM " + table + " WHERE lid=?", lid );
    }

    @Test
    public void outgoingCallIsAcceptedWithCreditAndLoginAttributes() throws Exception
    {
        // The alias 555001 fills the type's ${ALIAS} Reply-Message. The login-level Idle-Timeout
        // row is added to the type's Session-Timeout.
        int lid = login( contract( "10" ), 5001, typeMain, "555001" );
        sql( "INSERT INTO user_attr_1 (lid, attribute, value) VALUES (?, 'Idle-Timeout', '60')", lid );
        RadiusPacket response = run( processor(), auth( 1, "5001", "74951234567", OUT + "h323-conf-id=C17" ) );

        assertEquals( 2, response.getCode() );
        // balance 10 + shift 5; 10 / 0.02 a second = 500 s, cut to whole minutes
        assertEquals( "15", response.getStringAttribute( 9, 101, null ) );
        assertEquals( "480", response.getStringAttribute( 9, 102, null ) );
        assertEquals( "0", response.getStringAttribute( 9, 103, null ) );
        assertEquals( 60, response.getIntAttribute( -1, 28, 0 ) );
        assertEquals( 3600, response.getIntAttribute( -1, 27, 0 ) );
        assertEquals( "555001", response.getStringAttribute( -1, 18, null ) );
        // The event's log row id leads to the radius_log_1 row, which stores the reply code, error
        // 0 and the login that was found.
        assertEquals( "2 0 " + lid, value( "SELECT CONCAT_WS(' ', code, error, lid) FROM radius_log_1 WHERE id=?", events.get( events.size() - 1 ).getLogRecordId() ) );
    }

    @Test
    public void stopOfSavedConnectionWritesSessionAndBalance() throws Exception
    {
        int cid = contract( "10" );
        int lid = login( cid, 5002, typeMain, null );
        VoiceIpRadiusProcessor processor = processor();
        // The same processor sees the auth and then the stop, so the stop meets the connection
        // saved for C18.
        run( processor, auth( 1, "5002", "74951234567", OUT + "h323-conf-id=C18" ) );
        RadiusPacket response = run( processor, stop( 1, "5002", "C18", 90, "h323-disconnect-cause=11\n" ) );

        assertEquals( 5, response.getCode() );
        // Trace: 90 seconds with first=60 and step=60 round to 120, which is two minutes at 1.20,
        // or 2.40. The balance falls from 10 to 7.60.
        assertEquals( "1 90 120 2.40000 74951234567 C18 11", session( lid, "type, session_time, round_session_time, session_cost, to_number, h323_id, dc" ) );
        assertEquals( "7.60000", value( "SELECT summa4 FROM contract_balance WHERE cid=?", cid ) );
        assertTrue( value( "SELECT request FROM radius_log_1 WHERE lid=?", lid ).contains( "Acct-Session-Time=90" ) );
    }

    @Test
    public void statusAfterARun() throws Exception
    {
        login( contract( "10" ), 5003, typeMain, null );
        VoiceIpRadiusProcessor processor = processor();
        run( processor, auth( 1, "5003", "74951234567", OUT + "h323-conf-id=C19a" ) + "\n\n" + auth( 1, "5003", "74951234567", OUT + "h323-conf-id=C19b" )
            + "\n\n" + auth( 1, "9999", "74951234567", OUT ) + "\n\n" + stop( 1, "5003", "C19a", 30, "" ) + "\n\nAccess-Request\nNAS-IP-Address=10.9.9.9\nUser-Name=5003" );

        String status = processor.getStatus();
        assertTrue( status, status.contains( "Request accounts per minute: 1\nRequest auths per minute accept: 2; reject: 1\nIgnore per minute auth: 1\nWaiting connections: 1" ) );
        assertTrue( status, status.matches( "(?s).*NAS \\d+, connections: 1\\n.*" ) );
        // Reload is answered as unsupported.
        assertEquals( "Unsupported command", processor.executeCommand( "reload", "" ) );
    }

    @Test
    public void rejectionCodes() throws Exception
    {
        // Only full enables auth.income.full, which the 26 and 33 cases need on incoming calls.
        // noService has no service= line, which gives case 7.
        int full = nas( "auth.income.full=1\nfind.order=1\nservice=" + sid );
        int noService = nas( "find.order=1" );
        login( contract( "10" ), 5101, typeMain, null );
        int noTariff = contract( "10" );
        // Rows are deleted after the contracts are made, so each contract lacks exactly one piece.
        sql( "DELETE FROM contract_tariff WHERE cid=?", noTariff );
        login( noTariff, 5102, typeMain, null );
        login( contract( "-3" ), 5103, typeMain, null );
        int notServed = contract( "10" );
        sql( "DELETE FROM contract_service WHERE cid=?", notServed );
        login( notServed, 5104, typeMain, null );
        sql( "UPDATE user_login_1 SET status=1 WHERE id=?", login( contract( "10" ), 5105, typeMain, null ) );
        int closed = contract( "10" );
        sql( "UPDATE contract SET status=1 WHERE id=?", closed );
        login( closed, 5106, typeMain, null );
        VoiceIpRadiusProcessor processor = processor();

        // Each pair holds the expected code and a request. The cases are: 3 no tariff, 7 NAS
        // without service, 13 no call type lines, 14 unknown login, 11 unpriced 7812, 19 contract
        // without the service, 26 blocked login under the full incoming check, 33 closed contract,
        // 4 negative balance. The negative case comes last because the balance check after the
        // loop reads the final response.
        String[][] cases = { { "3", auth( 1, "5102", "74951234567", OUT ) }, { "7", auth( noService, "5101", "74951234567", OUT ) },
            { "13", auth( 1, "5101", "74951234567", "" ) }, { "14", auth( 1, "5999", "74951234567", OUT ) },
            { "11", auth( 1, "5101", "78121234567", OUT ) }, { "19", auth( 1, "5104", "74951234567", OUT ) },
            { "26", auth( full, "5105", "74951234567", IN ) }, { "33", auth( full, "5106", "74951234567", IN ) },
            { "4", auth( 1, "5103", "74951234567", OUT ) } };
        RadiusPacket response = null;
        for( String[] c : cases )
        {
            response = run( processor, c[1] );
            // The expected code is also the assertion message, so a failure names its case.
            assertEquals( c[0], 3, response.getCode() );
            assertEquals( c[0], response.getStringAttribute( 9, 103, null ) );
        }
        // the balance -3 plus the shift 5
        assertEquals( "2", response.getStringAttribute( 9, 101, null ) );
        // The newest log row belongs to the last case, the negative balance.
        assertEquals( "4", value( "SELECT error FROM radius_log_1 ORDER BY id DESC LIMIT 1" ) );
    }

    @Test
    public void incomingCallsPlainAndFull() throws Exception
    {
        // Both NASes find by mode 0, the Called-Station-Id alias, so the User-Name x plays no
        // part.
        int plain = nas( "find.order=0\nservice=" + sid );
        int full = nas( "auth.income.full=1\nfind.order=0\nservice=" + sid );
        // 5201 is blocked by status 1, while 5202 stays open; both are found through their alias,
        // the called number.
        int blocked = login( contract( "10" ), 5201, 0, "74950005201" );
        sql( "UPDATE user_login_1 SET status=1 WHERE id=?", blocked );
        login( contract( "10" ), 5202, 0, "74950005202" );
        VoiceIpRadiusProcessor processor = processor();

        // On the plain NAS the blocked login is still accepted. The default Reply-Message fills
        // ${ALIAS} with the called alias.
        RadiusPacket response = run( processor, auth( plain, "x", "74950005201", IN + "h323-conf-id=C20" ) );
        assertEquals( 2, response.getCode() );
        assertEquals( "0", response.getStringAttribute( 9, 103, null ) );
        assertEquals( "in 74950005201", response.getStringAttribute( -1, 18, null ) );
        // With auth.income.full the same blocked login is rejected with 26, while the open 5202
        // passes.
        assertEquals( "26", run( processor, auth( full, "x", "74950005201", IN ) ).getStringAttribute( 9, 103, null ) );
        assertEquals( 2, run( processor, auth( full, "x", "74950005202", IN ) ).getCode() );
    }

    @Test
    public void findModesInTheirOrder() throws Exception
    {
        // aliasOnly tries only mode 2, the Calling-Station-Id alias, so a bare login number finds
        // nothing there (14).
        int aliasOnly = nas( "find.order=2\nservice=" + sid );
        login( contract( "10" ), 5301, typeMain, null );
        int cid = contract( "10" );
        login( cid, 5302, typeAlias, "555302" );
        VoiceIpRadiusProcessor processor = processor();

        assertEquals( 2, run( processor, auth( 1, "5301", "74951234567", OUT ) ).getCode() );
        // 555302 is no login, so NAS 1 falls through mode 1 to mode 2 and finds the Alias-type
        // login by its alias. The log row then carries that login's contract.
        RadiusPacket byAlias = run( processor, auth( 1, "555302", "74951234567", OUT ) );
        assertEquals( 2, byAlias.getCode() );
        assertEquals( cid, Integer.parseInt( value( "SELECT cid FROM radius_log_1 ORDER BY id DESC LIMIT 1" ) ) );
        assertEquals( "14", run( processor, auth( aliasOnly, "5301", "74951234567", OUT ) ).getStringAttribute( 9, 103, null ) );
    }

    @Test
    public void realmIsRemoved() throws Exception
    {
        // realm.value lists the accepted realms. With @voip2.example the login is found, while the
        // unlisted @other.example finds no login (14).
        int realm = nas( "find.order=1\nservice=" + sid + "\nrealm.attr=User-Name\nrealm.value=voip.example,voip2.example" );
        login( contract( "10" ), 5401, typeMain, null );
        VoiceIpRadiusProcessor processor = processor();

        assertEquals( 2, run( processor, auth( realm, "5401@voip2.example", "74951234567", OUT ) ).getCode() );
        assertEquals( "14", run( processor, auth( realm, "5401@other.example", "74951234567", OUT ) ).getStringAttribute( 9, 103, null ) );
    }

    @Test
    public void passwordCheckOffByType() throws Exception
    {
        login( contract( "10" ), 5501, typeNoPswd, null );
        login( contract( "10" ), 5502, typeMain, null );
        VoiceIpRadiusProcessor processor = processor();

        // Only the password differs: the type with pswd_check 0 still accepts, and Main rejects.
        assertEquals( 2, run( processor, auth( 1, "5501", "74951234567", OUT ).replace( "User-Password=pw", "User-Password=bad" ) ).getCode() );
        assertEquals( 3, run( processor, auth( 1, "5502", "74951234567", OUT ).replace( "User-Password=pw", "User-Password=bad" ) ).getCode() );
    }

    @Test
    public void stopWithoutSavedConnectionIsRebuiltFromThePacket() throws Exception
    {
        int connectTime = nas( "radius.stop.useConnectTime=1\nfind.order=1\nservice=" + sid );
        int cid = contract( "10" );
        int lid = login( cid, 5701, typeMain, null );
        // The start is rounded down to whole seconds and set five minutes back, so the formatted
        // connect time and the stored session_start can compare exactly.
        Date start = new Date( System.currentTimeMillis() / 1000 * 1000 - 300000 );
        // The connect time is written in UTC with US day and month names. The expected
        // session_start below is formatted in the default time zone, so the assertion holds only
        // when the stored start is in local time.
        SimpleDateFormat format = new SimpleDateFormat( "HH:mm:ss.SSS z EEE MMM dd yyyy", Locale.US );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

        // A fresh processor has no saved connection for C21, and radius.stop.useConnectTime takes
        // the start from h323-connect-time. 61 seconds round up to 120 and cost 2.40, which leaves
        // 7.60.
        assertEquals( 5, run( processor(), stop( connectTime, "5701", "C21", 61, "h323-connect-time=" + format.format( start ) + "\n" ) ).getCode() );
        assertEquals( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( start ) + " 61 120 2.40000",
            session( lid, "session_start, session_time, round_session_time, session_cost" ) );
        assertEquals( "7.60000", value( "SELECT summa4 FROM contract_balance WHERE cid=?", cid ) );
    }

    @Test
    public void stopThatIsNotStoredGetsNoResponse() throws Exception
    {
        int lid = login( contract( "10" ), 5601, typeMain, null );
        // without a conference id the session row can't be written (h323_id NOT NULL): the NAS must send the Stop again
        assertNull( run( processor(), stop( 1, "5601", "C24", 60, "" ).replace( "h323-conf-id=C24\n", "" ) ) );
        // The session table gets no row for this login either.
        assertNull( session( lid, "id" ) );
    }

    @Test
    public void ignoredDisconnectCauseZeroesTheCall() throws Exception
    {
        int lid = login( contract( "10" ), 5801, typeMain, null );
        // Cause 10 is listed in voip.ignore.dc and Main has dc_filter set. The session is still
        // written, but with zero times and zero cost.
        run( processor(), stop( 1, "5801", "C22", 95, "h323-disconnect-cause=10\n" ) );
        assertEquals( "0 0 0.00000", session( lid, "session_time, round_session_time, session_cost" ) );
    }

    @Test
    public void typeIgnoringAccountingWritesNoSession() throws Exception
    {
        // The Ignore type sets ignore_account: the stop is still acknowledged, but it leaves no
        // session row.
        int lid = login( contract( "10" ), 5901, typeIgnore, null );
        assertEquals( 5, run( processor(), stop( 1, "5901", "C23", 95, "" ) ).getCode() );
        assertNull( session( lid, "id" ) );
    }
}
