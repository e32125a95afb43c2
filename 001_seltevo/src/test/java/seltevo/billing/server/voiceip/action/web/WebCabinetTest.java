/*
 * Exercises the voiceip web cabinet through the web endpoint, parsing each reply as XML and
 * checking it with XPath. The class setup creates one contract with a login that has an alias, a
 * second open login and a closed one, plus a login on another contract, and records call sessions
 * through ReportsTest. The enter method logs in with LoginDirect and returns the client whose
 * session carries that login into later calls. The tests cover login by number or alias, session
 * lists with a call-type filter, per-login balances, blocking logins through the status form, and
 * password changes.
 */
package seltevo.billing.server.voiceip.action.web;

import static host.TestHost.call;
import static host.TestHost.parse;
import static host.TestHost.sql;
import static host.TestHost.value;
import static host.TestHost.xpath;
import static org.junit.Assert.assertEquals;

import java.net.http.HttpClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import host.TestHost;
import seltevo.billing.server.voiceip.action.ReportsTest;

/**
 * The web cabinet through the web endpoint (and the admin LoginDirect through the executer).
 */
public class WebCabinetTest
{
    /**
     * Ids set once in start and shared by every test; all tests work on the same database rows.
     */
    static int cid, lid, lid2, closed, foreign;

    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
        cid = sql( "INSERT INTO contract (title) VALUES ('W-1')" );
        int other = sql( "INSERT INTO contract (title) VALUES ('W-2')" );
        lid = sql( "INSERT INTO user_login_1 (cid, login, pswd, date1) VALUES (?, 7501, 'w1', '2026-01-01')", cid );
        lid2 = sql( "INSERT INTO user_login_1 (cid, login, pswd, date1) VALUES (?, 7502, 'w2', '2026-01-01')", cid );
        closed = sql( "INSERT INTO user_login_1 (cid, login, pswd, date1, date2) VALUES (?, 7503, 'w3', '2026-01-01', '2026-01-31')", cid );
        foreign = sql( "INSERT INTO user_login_1 (cid, login, pswd, date1) VALUES (?, 7504, 'w4', '2026-01-01')", other );
        sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, 'w-alias')", lid );
        // The money totals asserted later, 3.50 = 3 + 0.5, come from these two sessions of
        // contract cid; the other contract's session, costing 7, must never be counted.
        ReportsTest.session( lid, cid, "2026-06-01 10:00:00", 1, 120, "3", 0, 1, "10" );
        ReportsTest.session( lid2, cid, "2026-06-02 10:00:00", 2, 60, "0.5", 0, 1, "10" );
        ReportsTest.session( foreign, other, "2026-06-03 10:00:00", 2, 30, "7", 0, 1, "10" );
    }

    static Document web( HttpClient client, String action, String... params ) throws Exception
    {
        // Unlike the public helper, the caller's pairs come first here and the module, mid and
        // action pairs follow them.
        String[] all = java.util.Arrays.copyOf( params, params.length + 6 );
        System.arraycopy( new String[] { "module", "voiceip", "mid", "1", "action", action }, 0, all, params.length, 6 );
        return parse( call( client, "web", all ) );
    }

    static HttpClient enter( String login, String pswd ) throws Exception
    {
        HttpClient client = TestHost.newClient();
        // A status other than ok fails the test at once, so every test that uses enter also checks
        // the login itself.
        assertEquals( "ok", xpath( web( client, "LoginDirect", "login", login, "pswd", pswd ), "/data/@status" ) );
        return client;
    }

    @Test
    public void loginDirectByLoginOrAliasAndItsPassword() throws Exception
    {
        HttpClient client = TestHost.newClient();
        // The alias belongs to login lid, so the password of lid2 is refused with a message and
        // only lid's own password logs in.
        assertEquals( "message", xpath( web( client, "LoginDirect", "login", "w-alias", "pswd", "w2" ), "/data/@status" ) );
        assertEquals( String.valueOf( lid ), xpath( web( client, "LoginDirect", "login", "w-alias", "pswd", "w1" ), "/data/login/@id" ) );

        // The same action run through the admin executer also accepts the plain login number and
        // reports its contract and login.
        Document admin = TestHost.executer( "LoginDirect", "login", "7502", "pswd", "w2" );
        assertEquals( cid + " 7502", xpath( admin, "concat( /data/login/@cid, ' ', /data/login/@login )" ) );
    }

    @Test
    public void showSessionsOfTheContractWithTheVoiceFilter() throws Exception
    {
        HttpClient client = enter( "7502", "w2" );
        Document all = web( client, "ShowSessions", "date1", "01.06.2026", "date2", "30.06.2026" );
        // Both sessions of the contract are counted, giving 0.5 + 3 = 3.50, and the other
        // contract's session is left out.
        assertEquals( "2 3.50 120 60", xpath( all, "concat( //sessions/@count_amount, ' ', //sessions/@money_amount, ' ', //row[1]/@log_id, ' ', //row[2]/@log_id )" ) );
        Document incoming = web( client, "ShowSessions", "date1", "01.06.2026", "date2", "30.06.2026", "type", "2" );
        // Type 2 keeps one row, the session of lid2, and the money total drops to its 0.50.
        assertEquals( "2 1 60 0.50", xpath( incoming, "concat( //sessions/@type, ' ', count( //row ), ' ', //row/@log_id, ' ', //sessions/@money_amount )" ) );
    }

    @Test
    public void showLoginsBalance() throws Exception
    {
        Document doc = web( enter( "7501", "w1" ), "ShowLoginsBalance", "date1", "01.06.2026", "date2", "30.06.2026" );
        // Row 1 shows the login with its alias in parentheses and a cost of 3 at five decimals;
        // row 3 is the closed login, listed with zeros.
        assertEquals( "7501 (w-alias) 1 3.00000|7503 0 0", xpath( doc, "concat( //row[1]/@login, ' ', //row[1]/@count, ' ', //row[1]/@cost, '|',"
            + " //row[3]/@login, ' ', //row[3]/@count, ' ', //row[3]/@cost )" ) );
        // The totals add up both sessions of the contract.
        assertEquals( "2 0:03:00 [3] 3.50", xpath( doc, "concat( //logins/@count_amount, ' ', //logins/@time_amount, ' ', //logins/@money_amount )" ) );
    }

    @Test
    public void changeLoginsStatusOfThisContractFromAFreshForm() throws Exception
    {
        HttpClient client = enter( "7501", "w1" );
        Document form = web( client, "ChangeLoginsStatus" );
        // A fresh form lists only the two open logins of this contract, both with status true; the
        // closed login and the foreign one are missing.
        assertEquals( lid + ":true " + lid2 + ":true 2", xpath( form, "concat( //item[1]/@id, ':', //item[1]/@status, ' ', //item[2]/@id, ':', //item[2]/@status, ' ', count( //item ) )" ) );

        // the form posts back what it showed: login 1 is blocked, the other contract's login is not touched
        Document changed = web( client, "ChangeLoginsStatus", "status_" + lid, "true", "status_" + lid2, "false", "status_" + foreign, "true", "status_" + closed, "true" );
        // The reply shows lid now false and lid2 still true; the posted values for the foreign and
        // closed logins have no effect.
        assertEquals( "false true", xpath( changed, "concat( //item[@id=" + lid + "]/@status, ' ', //item[@id=" + lid2 + "]/@status )" ) );
        // Database statuses for lid, lid2, closed and foreign, in that order.
        assertEquals( "1 0 1 0", statuses() );

        // the same stale form again changes nothing
        web( client, "ChangeLoginsStatus", "status_" + lid, "true" );
        assertEquals( "1 0 1 0", statuses() );
        web( client, "ChangeLoginsStatus", "status_" + lid, "false" );
        assertEquals( "0 0 1 0", statuses() );
    }

    /** Of the logins 1, 2, closed and the other contract's. */
    private static String statuses() throws Exception
    {
        // Ordering by id gives the statuses in the order the logins were inserted in start.
        return value( "SELECT GROUP_CONCAT( status ORDER BY id SEPARATOR ' ' ) FROM user_login_1 WHERE id IN (?, ?, ?, ?)", lid, lid2, closed, foreign );
    }

    @Test
    public void changeLoginPassword() throws Exception
    {
        HttpClient client = enter( "7502", "w2" );
        // A wrong current password gives a message status even when the two new passwords match.
        assertEquals( "message", xpath( web( client, "ChangeLoginPassword", "lid", String.valueOf( lid2 ), "pswd", "bad", "pswd1", "n", "pswd2", "n" ), "/data/@status" ) );
        assertEquals( "ok", xpath( web( client, "ChangeLoginPassword", "lid", String.valueOf( lid2 ), "pswd", "w2", "pswd1", "n2", "pswd2", "n2" ), "/data/@status" ) );
        // Logging in with the new password proves it was stored.
        enter( "7502", "n2" );
    }
}
