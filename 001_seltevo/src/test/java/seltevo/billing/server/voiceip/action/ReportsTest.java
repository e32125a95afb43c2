/*
 * Checks the session reports LoginSessions, LoginsAmount and LoginConnectLog through
 * TestHost.executer, and the html and csv output of LoginSessions through TestHost.call. start
 * builds one contract with two logins and five sessions over March, April and May 2026, which
 * every test reads. session is public, and MonitorTest uses it too.
 */
package seltevo.billing.server.voiceip.action;

import static host.TestHost.executer;
import static host.TestHost.sql;
import static host.TestHost.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import host.TestHost;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import seltevo.billing.server.voiceip.bean.VoiceIpSession;

/**
 * Session reports through the executer: a login's sessions (XML, html, csv), logins' totals, connect log.
 */
public class ReportsTest
{
    /**
     * Set once in start: the contract, the login that has the alias and most of the sessions, and
     * a second login with one March session.
     */
    static int cid, lid, lid2;

    /** A session row (start yyyy-MM-dd HH:mm:ss, type 1 out, 2 in) in its month table, made by the module's code when missing; lr is seconds. */
    public static void session( int lid, int cid, String start, int type, int seconds, String cost, int dest, int nas, String dc ) throws Exception
    {
        // The mid and start time let checkAndCreateTables create the month's table before the
        // insert; the table name is built from the start, so 2026-03-10 gives
        // log_session_1_202603.
        VoiceIpSession session = new VoiceIpSession();
        session.setMid( 1 );
        session.setStartTime( TimeUtils.convertTimestampToCalendar( Timestamp.valueOf( start ) ) );
        try( Connection con = TestHost.con() )
        {
            session.checkAndCreateTables( con, Setup.getSetup() );
        }
        // round_session_time is the seconds rounded up to whole minutes: 150 gives 209/60*60 =
        // 180, 95 gives 120 and 35 gives 60.
        sql( "INSERT INTO log_session_1_" + start.substring( 0, 7 ).replace( "-", "" ) + " (type, nas_id, lid, cid, session_start, session_time,"
            + " round_session_time, from_number, to_number, dest_code, zone, min_cost, session_cost, sid, h323_id, dc, lr)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, '100', '200', ?, 0, 1.5, ?, 0, 'h323', ?, ?)",
            type, nas, lid, cid, start, seconds, ( seconds + 59 ) / 60 * 60, dest, cost, dc, seconds );
    }

    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
        cid = sql( "INSERT INTO contract (title) VALUES ('R-1')" );
        lid = sql( "INSERT INTO user_login_1 (cid, login, pswd, date1) VALUES (?, 7101, 'r1', '2026-01-01')", cid );
        lid2 = sql( "INSERT INTO user_login_1 (cid, login, pswd, date1) VALUES (?, 7102, 'r2', '2026-01-01')", cid );
        sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, 'r-alias')", lid );
        int dest = sql( "INSERT INTO voiceip_dest_1 (title) VALUES ('Moscow')" );
        session( lid, cid, "2026-03-10 10:00:00", 1, 150, "4.5", dest, 1, "10" );
        session( lid, cid, "2026-03-20 10:00:00", 2, 95, "1", dest, 1, "10" );
        session( lid2, cid, "2026-03-21 10:00:00", 1, 45, "2", dest, 1, "10" );
        session( lid, cid, "2026-04-30 23:00:00", 1, 35, "0.5", dest, 1, "10" );
        session( lid, cid, "2026-05-01 00:00:00", 1, 36, "9", dest, 1, "10" );
    }

    @Test
    public void loginSessionsOverMonthTablesWithTheVoiceFilter() throws Exception
    {
        // 1 March to 30 April spans two month tables and leaves out the 1 May session and lid2's
        // session; the rows are named by log_id, which equals their seconds.
        Document all = executer( "LoginSessions", "lid", String.valueOf( lid ), "date1", "01.03.2026", "date2", "30.04.2026" );
        assertEquals( "150 95 35 ", xpath( all, "concat( //row[1]/@log_id, ' ', //row[2]/@log_id, ' ', //row[3]/@log_id, ' ' )" ) );
        // 150+95+35 = 280 s is 0:04:40, shown as [5] minutes, and the money is 4.5+1+0.5 = 6.00.
        assertEquals( "3 0:04:40 [5] 6.00", xpath( all, "concat( //table/data/@count_amount, ' ', //table/data/@time_amount, ' ', //table/data/@money_amount )" ) );

        Document outgoing = executer( "LoginSessions", "lid", String.valueOf( lid ), "date1", "01.03.2026", "date2", "30.04.2026", "type", "1" );
        // type 1 keeps the two << sessions, 4.5+0.5 = 5.00.
        assertEquals( "2 0 5.00", xpath( outgoing, "concat( count( //row[@type='<<'] ), ' ', count( //row[@type='>>'] ), ' ', //table/data/@money_amount )" ) );
    }

    @Test
    public void loginSessionsAsHtmlAndCsv() throws Exception
    {
        String html = format( "html" );
        // For March only, 150 s and 95 s make 245 s, 0:04:05 [4], rounded to 180+120 = 300 s,
        // 0:05:00 [5], at a cost of 5.50. The csv shows row costs with five decimals and the total
        // with two.
        assertTrue( html, html.contains( "<td>10.03.2026 10:00:00</td><td>0:02:30</td><td>0:03:00</td><td>100 / 200</td><td>Moscow</td>" ) );
        assertTrue( html, html.contains( "<th>Итого</th><th>2</th><th>0:04:05 [4]</th><th>0:05:00 [5]</th>" ) );
        assertEquals( "type;session_start;session_time;round_session_time;from_to;dest;min_cost;cost;h323_id\n"
            + "<<;10.03.2026 10:00:00;0:02:30;0:03:00;100 / 200;Moscow;1.50;4.50000;h323\n"
            + ">>;20.03.2026 10:00:00;0:01:35;0:02:00;100 / 200;Moscow;1.50;1.00000;h323\n"
            + "total;2;0:04:05 [4];0:05:00 [5];;;;5.50;\n", format( "csv" ) );
    }

    /**
     * Returns LoginSessions' raw reply text for March in the given format.
     */
    private static String format( String format ) throws Exception
    {
        return TestHost.call( TestHost.newClient(), "executer", "module", "voiceip", "mid", "1", "action", "LoginSessions", "lid", String.valueOf( lid ),
            "date1", "01.03.2026", "date2", "31.03.2026", "format", format );
    }

    @Test
    public void loginsAmountRowsAndTotals() throws Exception
    {
        Document doc = executer( "LoginsAmount", "cid", String.valueOf( cid ), "date1", "01.03.2026", "date2", "31.03.2026" );
        // Login 7101 is shown with its alias in parentheses and its two March sessions; the totals
        // add lid2's 45 s session, rounded to 60 s, and its cost of 2.
        assertEquals( "7101 (r-alias) 2 0:04:05 0:05:00 5.50000", xpath( doc,
            "concat( //row[1]/@login, ' ', //row[1]/@count, ' ', //row[1]/@time, ' ', //row[1]/@round_time, ' ', //row[1]/@cost )" ) );
        // 290 s are 4.83 minutes: [5], as the sessions report rounds them
        assertEquals( "3 0:04:50 [5] 0:06:00 [6] 7.50", xpath( doc, "concat( //table/data/@count_amount, ' ', //table/data/@time_amount, ' ',"
            + " //table/data/@round_time_amount, ' ', //table/data/@money_amount )" ) );
    }

    @Test
    public void loginConnectLogRowsOfTheLoginInThePeriod() throws Exception
    {
        String log = "INSERT INTO radius_log_1 (dt, nas_id, lid, code, error, request) VALUES (?, 3, ?, 2, 0, ?)";
        // The row at 23:59 on the last day is inside the period, the one at 00:00 on 1 April is
        // not, and lid2's row is excluded, leaving 1.
        sql( log, "2026-03-31 23:59:00", lid, "User-Name=7101" );
        sql( log, "2026-04-01 00:00:00", lid, "late" );
        sql( log, "2026-03-05 10:00:00", lid2, "other login" );
        Document doc = executer( "LoginConnectLog", "lid", String.valueOf( lid ), "date1", "01.03.2026", "date2", "31.03.2026" );
        assertEquals( "1 31.03.2026 23:59:00 3 2 0 User-Name=7101", xpath( doc,
            "concat( count( //table/data/row ), ' ', //row/@dt, ' ', //row/@nas_id, ' ', //row/@code, ' ', //row/@error, ' ', //row/@request )" ) );
    }
}
