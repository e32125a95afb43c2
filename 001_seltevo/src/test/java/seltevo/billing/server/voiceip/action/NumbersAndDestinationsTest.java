/*
 * Checks actions on voiceip_user and ip_phone_user numbers, tariff loading and the destination
 * table. GetContract authenticates a number and UpdateNumber saves one. LoadTariff's reply is
 * plain text read through TestHost.call. GetDestTable then pages and filters what those loads
 * wrote.
 */
package seltevo.billing.server.voiceip.action;

import static host.TestHost.executer;
import static host.TestHost.sql;
import static host.TestHost.value;
import static host.TestHost.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import host.TestHost;

/**
 * Numbers of the older tables, destinations and prices, through the executer.
 */
public class NumbersAndDestinationsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
    }

    @Test
    public void numberAndPasswordAreChecked() throws Exception
    {
        int id = sql( "INSERT INTO voiceip_user (mid, cid, number, pswd, session, status, date1) VALUES (1, 42, 5551, 'pw', 2, 0, '2026-01-01')" );
        sql( "INSERT INTO voiceip_radius_pair (du_id, pair_name, pair_value) VALUES (?, 'Class', 'gold')", id );
        // A matching number and password give ok for both, plus the contract id and its radius
        // pairs. A wrong password marks only password as error, an unknown number marks user_name,
        // and a missing password gives status message.
        Document ok = executer( "GetContract", "userName", "5551", "userPassword", "pw" );
        assertEquals( "ok", xpath( ok, "/data/contract/@user_name" ) );
        assertEquals( "ok", xpath( ok, "/data/contract/@password" ) );
        assertEquals( "42", xpath( ok, "/data/contract/@contract_id" ) );
        assertEquals( "gold", xpath( ok, "/data/contract/avpair/pair[@name='Class']/@value" ) );
        assertEquals( "error", xpath( executer( "GetContract", "userName", "5551", "userPassword", "no" ), "/data/contract/@password" ) );
        assertEquals( "error", xpath( executer( "GetContract", "userName", "5552", "userPassword", "pw" ), "/data/contract/@user_name" ) );
        assertEquals( "message", xpath( executer( "GetContract", "userName", "5551" ), "/data/@status" ) );
    }

    @Test
    public void numberIsSaved() throws Exception
    {
        executer( "UpdateNumber", "cid", "43", "nid", "0", "number", "6001", "password", "a", "status", "0", "date1", "01.01.2026", "comment", "new" );
        String nid = value( "SELECT id FROM ip_phone_user WHERE number=6001" );
        // nid 0 created the number; this update, made with its id, rewrites the password, status,
        // dates and comment, and the dates are stored as yyyy-MM-dd.
        executer( "UpdateNumber", "cid", "43", "nid", nid, "number", "6001", "password", "b", "status", "1", "date1", "01.02.2026", "date2", "28.02.2026", "comment", "upd" );
        assertEquals( "b 1 2026-02-01 2026-02-28 upd", value( "SELECT CONCAT_WS(' ', pswd, status, date1, date2, comment) FROM ip_phone_user WHERE id=?", nid ) );
        // A start of 02.03.2026 after an end of 01.03.2026 is refused with a message.
        Document wrong = executer( "UpdateNumber", "cid", "43", "nid", nid, "number", "6001", "status", "1", "date1", "02.03.2026", "date2", "01.03.2026" );
        assertEquals( "Начало периода позже конца", xpath( wrong, "/data[@status='message']" ) );
    }

    @Test
    public void tariffIsLoadedAndPaged() throws Exception
    {
        // Lines are tab-separated as destination, title, prefix and price, and 1,50 with a comma
        // is accepted. 903, with a non-numeric prefix, is the only listed bad record, while bad
        // line counts neither as processed nor as bad.
        String first = TestHost.call( TestHost.newClient(), "executer", "module", "voiceip", "mid", "1", "action", "LoadTariff", "tpid", "5", "date", "01.03.2026",
                                      "data", "901\tMoscow\t7495\t1,50\n902\tSPb\t7812\t2.00\nbad line\n903\tX\tnotanumber\t1\n" );
        assertTrue( first, first.contains( "Количество обработаных записей: 2" ) );
        assertTrue( first, first.contains( "Записи с неверным форматом ( 1 ):\n\t903\tX\tnotanumber\t1" ) );
        assertTrue( first, first.contains( "Созданы направления ( 2 )" ) );

        // Reloading 902 on the same date replaces its price, so only 2.5 remains for it.
        TestHost.call( TestHost.newClient(), "executer", "module", "voiceip", "mid", "1", "action", "LoadTariff", "tpid", "5", "date", "01.03.2026",
                       "data", "902\tSPb\t7812\t2.50\n" );
        // A load on a later date changes 901's price and title, and the old 1.5 price is closed
        // the day before, 2026-03-09.
        String later = TestHost.call( TestHost.newClient(), "executer", "module", "voiceip", "mid", "1", "action", "LoadTariff", "tpid", "5", "date", "10.03.2026",
                                      "data", "901\tMoscow city\t7495\t1.75\n" );
        assertTrue( later, later.contains( "Изменены цены ( 1 )" ) );
        assertEquals( "2.5", value( "SELECT GROUP_CONCAT(cost) FROM voiceip_outgoing_tariff_1 WHERE tariff=5 AND dest=902" ) );
        assertEquals( "2026-03-09", value( "SELECT date2 FROM voiceip_outgoing_tariff_1 WHERE tariff=5 AND dest=901 AND cost=1.5" ) );

        // A recordCount of 3 in pages of 2 gives a pageCount of 2; row 1 of this page shows the
        // renamed title.
        Document page = executer( "GetDestTable", "id", "5", "pageIndex", "1", "pageSize", "2" );
        assertEquals( "2", xpath( page, "count(/data/table/data/row)" ) );
        assertEquals( "3", xpath( page, "/data/table/@recordCount" ) );
        assertEquals( "2", xpath( page, "/data/table/@pageCount" ) );
        assertEquals( "Moscow city", xpath( page, "/data/table/data/row[1]/@f1" ) );
        // mask is a pattern on the prefix: ^78 keeps only 7812, whose period has no end date.
        Document masked = executer( "GetDestTable", "id", "5", "mask", "^78" );
        assertEquals( "1", xpath( masked, "/data/table/@recordCount" ) );
        assertEquals( "7812", xpath( masked, "/data/table/data/row/@f2" ) );
        assertEquals( "01.03.2026 - ", xpath( masked, "/data/table/data/row/@f3" ) );
    }

    @Test
    public void destinationTitleIsAddedAndRenamed() throws Exception
    {
        // The id new creates a destination; a numeric id renames it.
        executer( "UpdateDestinationTitle", "id", "new", "title", "Islands" );
        String id = value( "SELECT id FROM voiceip_dest_1 WHERE title='Islands'" );
        executer( "UpdateDestinationTitle", "id", id, "title", "Far islands" );
        assertEquals( "Far islands", value( "SELECT title FROM voiceip_dest_1 WHERE id=?", id ) );
    }
}
