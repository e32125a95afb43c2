/*
 * Drives the SetBalance, MoveLogin and WrapLogin executer actions. Sessions are written straight
 * into month tables by TestHost.session, and the results are read from contract_account and
 * contract_balance. Each test that writes sessions uses its own contracts and its own month of
 * 2025, so other tests' rows stay out of its sums. All logins share the number 300; only their ids
 * tell them apart.
 */
package seltevo.billing.server.voiceip.action;

import static host.TestHost.executer;
import static host.TestHost.session;
import static host.TestHost.sql;
import static host.TestHost.value;
import static host.TestHost.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import host.TestHost;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Balances from sessions and moving and wrapping logins, through the executer.
 */
public class BalanceAndMoveTest
{
    /**
     * sid is charged for calls; sid2 serves as the operator's own service in
     * moduleBalanceTaskWithOperators.
     */
    private static int sid, sid2;

    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
        sid = sql( "INSERT INTO service (mid, title) VALUES (1, 'voice')" );
        sid2 = sql( "INSERT INTO service (mid, title) VALUES (1, 'operator')" );
    }

    private static int contract() throws Exception
    {
        return sql( "INSERT INTO contract (title) VALUES ('c')" );
    }

    private static int login( int cid, String date1 ) throws Exception
    {
        // date1 is when the login starts; WrapLogin later sets its date2.
        return sql( "INSERT INTO user_login_1 (cid, login, date1) VALUES (?, 300, ?)", cid, date1 );
    }

    @Test
    public void contractBalanceFromSessions() throws Exception
    {
        int cid = contract();
        int lid = login( cid, "2025-01-01" );
        sql( "INSERT INTO contract_payment (cid, dt, summa) VALUES (?, '2025-04-02', 10)", cid );
        // The two sessions cost 1.25 + 2.5 = 3.75 under sid for April. The balance row follows
        // summa4 = summa1 + summa2 - summa3, that is 0 + 10 - 3.75 = 6.25.
        session( "2025-04-05 10:00:00", lid, cid, sid, 1, 60, "7495", "1.25", 0, "0" );
        session( "2025-04-06 10:00:00", lid, cid, sid, 1, 60, "7495", "2.5", 0, "0" );
        executer( "SetBalance", "cid", String.valueOf( cid ), "date", "20.04.2025" );
        assertEquals( "3.75000", value( "SELECT summa FROM contract_account WHERE cid=? AND yy=2025 AND mm=4 AND sid=?", cid, sid ) );
        assertEquals( "0.00000 10.00000 3.75000 6.25000", value( "SELECT CONCAT_WS(' ', summa1, summa2, summa3, summa4) FROM contract_balance WHERE cid=? AND yy=2025 AND mm=4", cid ) );
    }

    @Test
    public void moduleBalanceTaskWithOperators() throws Exception
    {
        Path mail = Files.createTempDirectory( "mail" );
        // The finish report goes to this temp directory, and the test reads it there below.
        Setup.getSetup().set( "mail.dir", mail.toString() );
        int cid = contract(), operatorCid = contract();
        int lid = login( cid, "2025-01-01" );
        session( "2025-05-05 10:00:00", lid, cid, sid, 1, 60, "7495", "4", 7, "1.5" );
        session( "2025-05-06 10:00:00", lid, cid, sid2, 1, 60, "7495", "1", 7, "0.5" );
        // Trace: the customer is charged 4 + 1 = 5, so its balance is -5. The operator costs 1.5
        // and 0.5 add up to 2.00 on operatorCid under service 9, and contract id 7 holds 1.50
        // under sid2, the operator cost of the sid session.
        TestHost.moduleSetup( "operator.7.oper_sid=" + sid + "\noperator.7.sid=" + sid2 + "\noperator.7.cid=" + operatorCid + "\noperator.7.account.9=" );
        // Without a cid the action runs for the whole module and answers status ok.
        assertEquals( "ok", xpath( executer( "SetBalance", "date", "01.05.2025", "mail", "admin@example.com" ), "/data/@status" ) );
        assertEquals( "4.00000", value( "SELECT summa FROM contract_account WHERE cid=? AND yy=2025 AND mm=5 AND sid=?", cid, sid ) );
        assertEquals( "1.50000", value( "SELECT summa FROM contract_account WHERE cid=7 AND yy=2025 AND mm=5 AND sid=?", sid2 ) );
        assertEquals( "2.00000", value( "SELECT summa FROM contract_account WHERE cid=? AND yy=2025 AND mm=5 AND sid=9", operatorCid ) );
        assertEquals( "-5.00000", value( "SELECT summa4 FROM contract_balance WHERE cid=? AND yy=2025 AND mm=5", cid ) );
        try( var files = Files.list( mail ) )
        {
            assertTrue( new String( Files.readAllBytes( files.findFirst().get() ), StandardCharsets.UTF_8 ).contains( "Установка баланса VoiceIp завершена" ) );
        }
    }

    @Test
    public void balanceErrors() throws Exception
    {
        // A call without a date answers with status error.
        assertEquals( "error", xpath( executer( "SetBalance", "cid", "1" ), "/data/@status" ) );
        // A closed period up to the end of 2025 refuses the June date with a message. The key is
        // removed in finally, so later balance runs are not blocked.
        Setup.getSetup().set( "closed.period.date", "31.12.2025" );
        try
        {
            assertEquals( "Запрещена установка балансов в закрытом периоде",
                          xpath( executer( "SetBalance", "cid", "1", "date", "01.06.2025" ), "/data[@status='message']" ) );
        }
        finally
        {
            Setup.getSetup().getAll().remove( "closed.period.date" );
        }
    }

    @Test
    public void loginMovesWithItsSessions() throws Exception
    {
        int from = contract(), to = contract();
        int lid = login( from, "2025-06-01" );
        // After the move, the login and this session belong to the target. The source's June
        // account row is gone, and the target carries 3.00 and a balance of -3.
        int row = session( "2025-06-10 10:00:00", lid, from, sid, 1, 60, "7495", "3", 0, "0" );
        sql( "INSERT INTO contract_account (cid, yy, mm, sid, summa) VALUES (?, 2025, 6, ?, 3)", from, sid );
        executer( "MoveLogin", "lid", String.valueOf( lid ), "contractId", String.valueOf( to ) );
        assertEquals( String.valueOf( to ), value( "SELECT cid FROM user_login_1 WHERE id=?", lid ) );
        assertEquals( String.valueOf( to ), value( "SELECT cid FROM log_session_1_202506 WHERE id=?", row ) );
        assertNull( value( "SELECT summa FROM contract_account WHERE cid=? AND yy=2025 AND mm=6", from ) );
        assertEquals( "3.00000", value( "SELECT summa FROM contract_account WHERE cid=? AND yy=2025 AND mm=6 AND sid=?", to, sid ) );
        assertEquals( "-3.00000", value( "SELECT summa4 FROM contract_balance WHERE cid=? AND yy=2025 AND mm=6", to ) );
        assertEquals( "error", xpath( executer( "MoveLogin", "lid", "999999", "contractId", String.valueOf( to ) ), "/data/@status" ) );
    }

    @Test
    public void loginIsWrappedOntoAnotherContract() throws Exception
    {
        int from = contract(), to = contract();
        int lid = login( from, "2025-07-01" );
        sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, '8801')", lid );
        sql( "INSERT INTO user_attr_1 (lid, attribute, value) VALUES (?, 'Class', 'x')", lid );
        int before = session( "2025-07-05 10:00:00", lid, from, sid, 1, 60, "7495", "1", 0, "0" );
        int after = session( "2025-07-20 10:00:00", lid, from, sid, 1, 60, "7495", "1", 0, "0" );
        executer( "SetBalance", "cid", String.valueOf( from ), "date", "25.07.2025" );
        // Wrapping on 10.07 closes the old login on 09.07 and opens a copy on the target from
        // 10.07, with the alias and the attribute. The 5 July session stays with the old login,
        // and the 20 July one moves to the new login and contract.
        String newId = xpath( executer( "WrapLogin", "lid", String.valueOf( lid ), "contractId", String.valueOf( to ), "date", "10.07.2025" ), "/data/@lid" );
        assertEquals( "2025-07-09", value( "SELECT date2 FROM user_login_1 WHERE id=?", lid ) );
        assertEquals( to + " 300 2025-07-10", value( "SELECT CONCAT_WS(' ', cid, login, date1) FROM user_login_1 WHERE id=?", newId ) );
        assertEquals( "8801", value( "SELECT login_alias FROM user_alias_1 WHERE login_id=?", newId ) );
        assertEquals( "Class", value( "SELECT attribute FROM user_attr_1 WHERE lid=?", newId ) );
        assertEquals( lid + " " + from, value( "SELECT CONCAT_WS(' ', lid, cid) FROM log_session_1_202507 WHERE id=?", before ) );
        assertEquals( newId + " " + to, value( "SELECT CONCAT_WS(' ', lid, cid) FROM log_session_1_202507 WHERE id=?", after ) );
        // After the wrap each contract is charged for exactly one 1.00 session in July, its own
        // part of the month.
        for( int cid : new int[] { from, to } )
            assertEquals( "1.00000 -1.00000", value( "SELECT CONCAT_WS(' ', a.summa, b.summa4) FROM contract_account a JOIN contract_balance b ON b.cid=a.cid AND b.yy=a.yy AND b.mm=a.mm WHERE a.cid=? AND a.yy=2025 AND a.mm=7 AND a.sid=?", cid, sid ) );
    }
}
