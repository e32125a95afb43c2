/*
 * Checks RecalculateSessions and OperationPrefixCost against tariff trees built in the database.
 * start adds a service, two destinations, geographic codes 7495 (dest 501, zone 3) and 7900 (dest
 * 502, zone 4), and prices in tariffs 50 and 60, and points mail.dir at a temporary directory.
 * Each test builds a tree with tree and binds it with contract, then makes sessions with
 * TestHost.session. It runs recalc, which returns the mailed report, and reads the stored result
 * with row.
 */
package seltevo.billing.server.voiceip.action;

import static host.TestHost.executer;
import static host.TestHost.session;
import static host.TestHost.sql;
import static host.TestHost.value;
import static host.TestHost.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import host.TestHost;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.voiceip.ExecuteOperatorTariffTreeNode;
import seltevo.billing.server.voiceip.OperatorTariffTreeNode;
import seltevo.billing.server.tariff.CostAdditionTariffTreeNode;
import seltevo.billing.server.tariff.voice.PhoneCostTariffTreeNode;
import seltevo.billing.server.voiceip.TariffConfigTreeNode;

/**
 * Recalculation of a month's sessions, operators' prices for a prefix and the
 * module's tariff tree nodes, through the executer.
 */
public class TariffingTest
{
    /**
     * Id of the voice service, used for every session and for OperationPrefixCost.
     */
    private static int sid;
    /**
     * Directory where RecalculateSessions writes its report file, through mail.dir.
     */
    private static Path mail;

    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
        sid = sql( "INSERT INTO service (mid, title) VALUES (1, 'voice')" );
        sql( "INSERT INTO voiceip_dest_1 (id, title) VALUES (501, 'Moscow'), (502, 'Operator net')" );
        sql( "INSERT INTO voiceip_geographic_code_1 (code, dest_id, zone_id) VALUES ('7495', 501, 3), ('7900', 502, 4)" );
        sql( "INSERT INTO voiceip_outgoing_tariff_1 (tariff, dest, prefix, date1, cost) VALUES (50, 501, 7495, '2025-01-01', 2), (60, 501, 7495, '2025-01-01', 1), (50, 502, 7900, '2025-01-01', 3)" );
        mail = Files.createTempDirectory( "mail" );
        Setup.getSetup().set( "mail.dir", mail.toString() );
    }

    /** A tree of nodes, each {parent index or -1, class, data}; the tree's id. */
    private static int tree( Object[]... nodes ) throws Exception
    {
        // Each node is inserted in array order with pos i, and its type column holds the class
        // name. A parent must come earlier in the array, since its id is read from ids; -1 becomes
        // parent_id 0, a root.
        int tree = sql( "INSERT INTO tariff_tree (title) VALUES ('t')" );
        int[] ids = new int[nodes.length];
        for( int i = 0; i < nodes.length; i++ )
        {
            int parent = (Integer)nodes[i][0];
            ids[i] = sql( "INSERT INTO tariff_tree_node (tree_id, parent_id, pos, type, data) VALUES (?, ?, ?, ?, ?)", tree,
                          parent < 0 ? 0 : ids[parent], i, ( (Class<?>)nodes[i][1] ).getName(), nodes[i][2] );
        }
        return tree;
    }

    private static int contract( String title, long groups, int tree ) throws Exception
    {
        int cid = sql( "INSERT INTO contract (title, comment, gr) VALUES (?, 'c', ?)", title, groups );
        // tree 0 leaves the contract without a tariff, the case the R2 and G2 checks rely on.
        if( tree > 0 )
            sql( "INSERT INTO contract_tariff (cid, tree_id, date1) VALUES (?, ?, '2025-01-01')", cid, tree );
        return cid;
    }

    private static int login( int cid ) throws Exception
    {
        // Every login gets number 400, so tests tell them apart by id.
        return sql( "INSERT INTO user_login_1 (cid, login, date1) VALUES (?, 400, '2025-01-01')", cid );
    }

    private static String recalc( String... params ) throws Exception
    {
        // The directory is emptied first so that the only file after the call is this run's
        // report; if none appears, findFirst().get() throws.
        try( var files = Files.list( mail ) )
        {
            for( Path file : (Iterable<Path>)files::iterator )
                Files.delete( file );
        }
        String[] all = new String[params.length + 2];
        System.arraycopy( params, 0, all, 0, params.length );
        System.arraycopy( new String[] { "mail", "admin@example.com" }, 0, all, params.length, 2 );
        assertEquals( "ok", xpath( executer( "RecalculateSessions", all ), "/data/@status" ) );
        try( var files = Files.list( mail ) )
        {
            return new String( Files.readAllBytes( files.findFirst().get() ), StandardCharsets.UTF_8 );
        }
    }

    private static String row( String month, int id ) throws Exception
    {
        return value( "SELECT CONCAT_WS(' ', session_cost, fake_cost, min_cost, dest_code, round_session_time, zone, oper_session_cost, oper_round_session_time) FROM log_session_1_" + month + " WHERE id=?", id );
    }

    @Test
    public void monthIsRecalculated() throws Exception
    {
        int priced = tree( new Object[] { -1, TariffConfigTreeNode.class, "first=60\nstep=30" },
                           new Object[] { 0, CostAdditionTariffTreeNode.class, "subject=1\nvalue=0.5" },
                           new Object[] { 1, PhoneCostTariffTreeNode.class, "tariff=50" } );
        int cid = contract( "R1", 0, priced ), bare = contract( "R2", 0, 0 );
        int lid = login( cid ), bareLid = login( bare );
        int ok = session( "2025-08-03 10:00:00", lid, cid, sid, 1, 70, "74951234567", "0", 0, "0" );
        session( "2025-08-04 10:00:00", lid, cid, sid, 1, 70, "8800", "0", 0, "0" );
        session( "2025-08-05 10:00:00", bareLid, bare, sid, 1, 70, "74951234567", "0", 0, "0" );
        String report = recalc( "date1", "01.08.2025", "contract", "R1" );
        // first=60 step=30 rounds 70 s to 60+30 = 90 s, and dest 501 and zone 3 come from code
        // 7495. min_cost 2.50 is tariff 50's 2 plus the addition's 0.5, and 2.50 × 1.5 minutes =
        // 3.75.
        assertEquals( "3.75000 3.75000 2.50000 501 90 3 0.00000 0", row( "202508", ok ) );
        // The contract balance for August 2025 takes -3.75, the one priced session.
        assertEquals( "-3.75000", value( "SELECT summa4 FROM contract_balance WHERE cid=? AND yy=2025 AND mm=8", cid ) );
        // The 8800 session has no price and counts as an error; the R2 session is outside the
        // contract filter.
        assertTrue( report, report.contains( "Сессий обработано => 2" ) && report.contains( "Из них ошибочных => 1" ) && report.contains( "Не найдена цена" ) );
        // R2 has no tree, which the report names.
        report = recalc( "date1", "01.08.2025", "contract", "R2" );
        assertTrue( report, report.contains( "Не найден тарифый план для договора R2" ) );
    }

    @Test
    public void recalculationFilters() throws Exception
    {
        int priced = tree( new Object[] { -1, PhoneCostTariffTreeNode.class, "tariff=50" } );
        int cid = contract( "F1", 8, priced );
        int lid = login( cid );
        session( "2025-09-03 10:00:00", lid, cid, sid, 1, 60, "74951234567", "0", 0, "0" );
        session( "2025-09-04 10:00:00", lid, cid, sid, 2, 60, "74951234567", "0", 0, "0" );
        session( "2025-09-20 10:00:00", lid, cid, sid, 1, 60, "79001234567", "0", 0, "0" );
        // Moves one session to destination 502 so the destCode filter has exactly one match.
        sql( "UPDATE log_session_1_202509 SET dest_code=502 WHERE to_number='79001234567'" );
        // groups 8 matches F1's groups of 8 and takes all three sessions. callType 2 keeps the one
        // type-2 session, destCode 502 keeps the moved one, and date2 10.09.2025 drops the 20.09
        // session.
        assertTrue( recalc( "date1", "01.09.2025", "groups", "8" ).contains( "Сессий обработано => 3" ) );
        assertTrue( recalc( "date1", "01.09.2025", "groups", "8", "callType", "2" ).contains( "Сессий обработано => 1" ) );
        assertTrue( recalc( "date1", "01.09.2025", "groups", "8", "destCode", "502" ).contains( "Сессий обработано => 1" ) );
        assertTrue( recalc( "date1", "01.09.2025", "date2", "10.09.2025", "contract", "F1" ).contains( "Сессий обработано => 2" ) );
        // With no parameters the action fails.
        assertEquals( "error", xpath( executer( "RecalculateSessions" ), "/data/@status" ) );
    }

    @Test
    public void sessionAdditionAndPeriodRemainder() throws Exception
    {
        int priced = tree( new Object[] { -1, CostAdditionTariffTreeNode.class, "subject=2\nvalue=5" },
                           new Object[] { 0, PhoneCostTariffTreeNode.class, "tariff=50\nzone=3\nincluded=10" } );
        int cid = contract( "P1", 0, priced );
        int lid = login( cid );
        // The earlier session already carries cost 7 and, after the update, zone 3, the zone the
        // included=10 node covers; recalculation from 10.10 leaves it as it is.
        int earlier = session( "2025-10-02 10:00:00", lid, cid, sid, 1, 60, "74951234567", "7", 0, "0" );
        sql( "UPDATE log_session_1_202510 SET zone=3 WHERE id=?", earlier );
        int later = session( "2025-10-10 10:00:00", lid, cid, sid, 1, 60, "74951234567", "0", 0, "0" );
        recalc( "date1", "10.10.2025", "contract", "P1" );
        // fake_cost 7 is the minute's 2.00 plus the addition's 5; session_cost 4 is that 7 less
        // the 3 left of the included 10 after the earlier 7.
        assertEquals( "4.00000 7.00000 2.00000 501 60 3 0.00000 0", row( "202510", later ) );
    }

    @Test
    public void operatorTreeAndOnlyOperatorCost() throws Exception
    {
        int operator = tree( new Object[] { -1, TariffConfigTreeNode.class, "first=1\nstep=1" },
                             new Object[] { 0, PhoneCostTariffTreeNode.class, "tariff=60" } );
        // Two roots: the plain price, and an operator node 7 whose child runs the operator tree,
        // where tariff 60 prices 7495 at 1 per minute in one-second steps.
        int priced = tree( new Object[] { -1, PhoneCostTariffTreeNode.class, "tariff=50" },
                           new Object[] { -1, OperatorTariffTreeNode.class, "operatorId=7" },
                           new Object[] { 1, ExecuteOperatorTariffTreeNode.class, "tariffTreeId=" + operator } );
        int cid = contract( "O1", 0, priced );
        int lid = login( cid );
        // Apart from the day, the two sessions differ in one argument, 7 or 8; only 7 matches
        // operatorId=7.
        int mine = session( "2025-11-03 10:00:00", lid, cid, sid, 1, 90, "74951234567", "9", 7, "0" );
        int other = session( "2025-11-04 10:00:00", lid, cid, sid, 1, 90, "74951234567", "9", 8, "0" );
        recalc( "date1", "01.11.2025", "contract", "O1", "onlyOperatorCost", "1" );
        // onlyOperatorCost fills only the operator fields, so 90 s at 1 per minute is 1.50 for 7
        // and 0 for 8. The rest keeps the session's given cost of 9, with no destination, zone or
        // min_cost.
        assertEquals( "9.00000 9.00000 0.00000 0 90 0 1.50000 90", row( "202511", mine ) );
        assertEquals( "9.00000 9.00000 0.00000 0 90 0 0.00000 0", row( "202511", other ) );
        recalc( "date1", "01.11.2025", "contract", "O1" );
        // A full run prices the call by tariff 50, 2 × 1.5 = 3.00, and keeps the operator cost.
        assertEquals( "3.00000 3.00000 2.00000 501 90 3 1.50000 90", row( "202511", mine ) );
    }

    @Test
    public void operatorsPricesForAPrefix() throws Exception
    {
        int priced = tree( new Object[] { -1, PhoneCostTariffTreeNode.class, "tariff=50" } );
        // Group 5 is bit 1L << 5 = 32; G2 has it too but no tariff, so only G1 is listed.
        int cid = contract( "G1", 1L << 5, priced );
        contract( "G2", 1L << 5, 0 );
        Document table = executer( "OperationPrefixCost", "group", "5", "serviceId", String.valueOf( sid ), "prefix", "74951" );
        assertEquals( "1", xpath( table, "count(/data/table/data/row)" ) );
        // Prefix 74951 resolves to code 7495 and destination 501, at tariff 50's price of 2.00.
        assertEquals( cid + " G1 (c) 501 Moscow 7495 2.00", xpath( table, "concat(//row/@cid, ' ', //row/@contractTitle, ' ', //row/@dest, ' ', //row/@destTitle, ' ', //row/@prefix, ' ', //row/@cost)" ) );
        // After the call, voiceip_geographic_code_1 has an end_level column.
        assertEquals( "1", value( "SELECT COUNT(*) FROM information_schema.columns WHERE table_schema=DATABASE() AND table_name='voiceip_geographic_code_1' AND column_name='end_level'" ) );
        // Without a group the action fails.
        assertEquals( "error", xpath( executer( "OperationPrefixCost", "serviceId", String.valueOf( sid ), "prefix", "7495" ), "/data/@status" ) );
    }
}
