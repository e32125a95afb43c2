/*
 * Checks GetLogAndError, which lists today's sessions, against sessions written with
 * ReportsTest.session at today's date. The test calls TestHost.start itself and then makes the
 * same call under three voiceip.dc.column.mode values. The dc helper collects the dc attribute of
 * the chosen rows.
 */
package seltevo.billing.server.voiceip.action;

import static host.TestHost.executer;
import static host.TestHost.sql;
import static host.TestHost.xpath;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.Test;
import org.w3c.dom.Document;

import host.TestHost;
import ru.seltevo.common.TimeUtils;

/**
 * The log and error monitor (GetLogAndError) through the executer: today's sessions, the dc column by its mode.
 */
public class MonitorTest
{
    @Test
    public void todaysSessionsWithColouredDisconnectCauses() throws Exception
    {
        TestHost.start();
        int cid = sql( "INSERT INTO contract (title, comment) VALUES ('M-1', 'monitor')" );
        int lid = sql( "INSERT INTO user_login_1 (cid, login, pswd, date1) VALUES (?, 7301, 'm', '2026-01-01')", cid );
        int dest = sql( "INSERT INTO voiceip_dest_1 (title) VALUES ('Mobile')" );
        // One NAS has its own text for code 10 and a blank one for code 11; the bare NAS has no
        // config at all.
        int nas = sql( "INSERT INTO nas_config_1 (title, config) VALUES ('gw', 'voiceip.dc.10=Hung up by caller\nvoiceip.dc.11=')" );
        int bare = sql( "INSERT INTO nas_config_1 (title) VALUES ('bare')" );
        String today = LocalDate.now().toString();
        // Each session gets distinct seconds, 61 to 64, and the rows are matched by an @id equal
        // to those seconds.
        ReportsTest.session( lid, cid, today + " 00:00:01", 1, 61, "3.5", dest, nas, "10" );
        ReportsTest.session( lid, cid, today + " 00:00:02", 2, 62, "0", dest, bare, "10" );
        ReportsTest.session( lid, cid, today + " 00:00:03", 1, 63, "1", dest, nas, "11" );
        ReportsTest.session( lid, cid, today + " 00:00:04", 1, 64, "1", dest, nas, "1f" );

        TestHost.moduleSetup( "voip.monitor.dc.color=10:ff0000; 11:00ff00;bad\nvoiceip.dc.column.mode=0" );
        Document doc = executer( "GetLogAndError" );
        String row = "//row[@cid=" + cid + "]";
        // Rows come latest start first, so the 00:00:04 session, 64, leads.
        assertEquals( "64 63 62 61", xpath( doc, "concat( " + row + "[1]/@id, ' ', " + row + "[2]/@id, ' ', " + row + "[3]/@id, ' ', " + row + "[4]/@id )" ) );
        // For session 61, type 1 shows as <<, 61 s as 0:01:01, cost 3.5 as 3.50 and the numbers as
        // 100/200.
        assertEquals( "M-1 monitor << 0:01:01 3.50 100/200 Mobile", xpath( doc, "concat( " + row + "[@id=61]/@contract, ' ', " + row + "[@id=61]/@comment, ' ', "
            + row + "[@id=61]/@type, ' ', " + row + "[@id=61]/@session_time, ' ', " + row + "[@id=61]/@session_cost, ' ', " + row + "[@id=61]/@from_to, ' ', "
            + row + "[@id=61]/@dest )" ) );
        assertEquals( TimeUtils.formatDate( new java.util.Date() ) + " 00:00:01", xpath( doc, row + "[@id=61]/@session_start" ) );
        // Colours come out in decimal: ff0000 is 16711680 and 00ff00 is 65280. Code 1f has no
        // entry and gets 16777215, and the bad entry in the setting does not stop the parse.
        assertEquals( "16711680;10 65280;11 16777215;1f", dc( doc, cid, 61, 63, 64 ) );

        TestHost.moduleSetup( "voip.monitor.dc.color=10:ff0000; 11:00ff00\nvoiceip.dc.column.mode=1" );
        // the NAS's own text first, the standard one for a NAS without it or with it blank
        assertEquals( "16711680;10 (Hung up by caller) 16711680;10 (Normal call clearing) 65280;11 (User busy)", dc( executer( "GetLogAndError" ), cid, 61, 62, 63 ) );

        TestHost.moduleSetup( "voip.monitor.dc.color=10:ff0000\nvoiceip.dc.column.mode=2" );
        // Mode 2 drops the code and keeps only the text; with only code 10 coloured, 1f again gets
        // 16777215.
        assertEquals( "16711680;Hung up by caller 16711680;Normal call clearing 16777215;Normal, unspecified", dc( executer( "GetLogAndError" ), cid, 61, 62, 64 ) );
    }

    /**
     * Joins the dc attributes of the given ids in that order, one space between each.
     */
    private static String dc( Document doc, int cid, int... ids ) throws Exception
    {
        StringBuilder result = new StringBuilder();
        for( int id : ids )
            result.append( result.length() > 0 ? " " : "" ).append( xpath( doc, "//row[@cid=" + cid + "][@id=" + id + "]/@dc" ) );
        return result.toString();
    }
}
