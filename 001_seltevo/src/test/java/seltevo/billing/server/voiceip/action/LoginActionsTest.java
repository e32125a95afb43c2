/*
 * Checks the module's login actions end to end through TestHost.executer, asserting both the XML
 * replies and the rows left in user_login_1, user_alias_1 and user_attr_1. UpdateLoginInfo with
 * lid 0 creates a login and GeneralLoginInfo reads its card back. ContractInfo lists a contract's
 * logins, DeleteLogin removes one, and UpdateRadiusInfo and RadiusInfo write and read its
 * attributes. start must run first, since newLogin and several tests use the shared cid.
 */
package seltevo.billing.server.voiceip.action;

import static host.TestHost.executer;
import static host.TestHost.sql;
import static host.TestHost.value;
import static host.TestHost.xpath;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import host.TestHost;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A login's card, a contract's logins, a login's RADIUS attributes, through the executer.
 */
public class LoginActionsTest
{
    /**
     * Contract made once in start and shared by every test that calls newLogin, so no test may
     * count its logins.
     */
    private static int cid;

    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
        cid = sql( "INSERT INTO contract (title) VALUES ('logins')" );
    }

    private static String newLogin( String... params ) throws Exception
    {
        // The call's pairs begin with cid and lid 0, which asks for a new login; for params date1,
        // 01.01.2026 the array becomes cid, <cid>, lid, 0, date1, 01.01.2026.
        String[] all = new String[params.length + 4];
        System.arraycopy( new String[] { "cid", String.valueOf( cid ), "lid", "0" }, 0, all, 0, 4 );
        System.arraycopy( params, 0, all, 4, params.length );
        return xpath( executer( "UpdateLoginInfo", all ), "/data/@lid" );
    }

    @Test
    public void loginCardIsCreatedReadAndUpdated() throws Exception
    {
        // With top.nocard.login=10000, a login made without a number gets the next one below
        // 10000, so the 20000 login on another contract must not raise it; the expected number is
        // taken before the login exists.
        TestHost.moduleSetup( "top.nocard.login=10000" );
        sql( "INSERT INTO user_login_1 (cid, login) VALUES (?, 20000)", cid + 1000 );
        String next = value( "SELECT MAX(login) + 1 FROM user_login_1 WHERE login<10000" );
        String lid = newLogin( "date1", "01.02.2026", "access", "1", "login_pswd", "secret", "comment", "first", "type", "3",
                               "object_id", "7", "alias", "4951 4952" );
        Document card = executer( "GeneralLoginInfo", "lid", lid );
        assertEquals( next, xpath( card, "/data/login/@login" ) );
        assertEquals( "01.02.2026", xpath( card, "/data/login/@date1" ) );
        assertEquals( "1", xpath( card, "/data/login/@status" ) );
        assertEquals( "3", xpath( card, "/data/login/@type" ) );
        assertEquals( "7", xpath( card, "/data/login/@object_id" ) );
        assertEquals( "4951 4952", xpath( card, "/data/login/@alias" ) );
        assertEquals( "secret", value( "SELECT pswd FROM user_login_1 WHERE id=?", lid ) );

        // The update sends access 0 and set_pswd 1 without login_pswd, so the status becomes 0 and
        // a new 8-character password replaces secret.
        executer( "UpdateLoginInfo", "cid", String.valueOf( cid ), "lid", lid, "date1", "01.02.2026", "date2", "31.12.2026",
                  "access", "0", "comment", "second", "alias", "4953", "set_pswd", "1" );
        card = executer( "GeneralLoginInfo", "lid", lid );
        assertEquals( "31.12.2026", xpath( card, "/data/login/@date2" ) );
        assertEquals( "0", xpath( card, "/data/login/@status" ) );
        assertEquals( "second", xpath( card, "/data/login/@comment" ) );
        assertEquals( "4953", xpath( card, "/data/login/@alias" ) );
        assertEquals( 8, value( "SELECT pswd FROM user_login_1 WHERE id=?", lid ).length() );
    }

    @Test
    public void loginCardErrors() throws Exception
    {
        String other = newLogin( "date1", "01.01.2026", "alias", "777" );
        // Alias 777 already belongs to other, so a second login asking for it gets status message;
        // a call without cid gets error.
        Document taken = executer( "UpdateLoginInfo", "cid", String.valueOf( cid ), "lid", "0", "date1", "01.01.2026", "alias", "777" );
        assertEquals( "message", xpath( taken, "/data/@status" ) );
        assertEquals( "error", xpath( executer( "UpdateLoginInfo", "lid", "0" ), "/data/@status" ) );

        // With the period closed through 31.01.2026, moving other's date1 into it is refused with
        // message, and the stored date stays 01.01.2026.
        Setup.getSetup().set( "closed.period.date", "31.01.2026" );
        try
        {
            Document closed = executer( "UpdateLoginInfo", "cid", String.valueOf( cid ), "lid", other, "date1", "15.01.2026" );
            assertEquals( "message", xpath( closed, "/data/@status" ) );
            assertEquals( "01.01.2026", xpath( executer( "GeneralLoginInfo", "lid", other ), "/data/login/@date1" ) );
        }
        finally
        {
            // Setup is shared by all tests, so the key is removed even when an assertion fails.
            Setup.getSetup().getAll().remove( "closed.period.date" );
        }
    }

    @Test
    public void contractLogins() throws Exception
    {
        // A fresh contract keeps the list at exactly these three logins: a ends 31.01.2026 and has
        // object 5, b has type 0, and c points at type 999, which has no row.
        int contract = sql( "INSERT INTO contract (title) VALUES ('list')" );
        int type = sql( "INSERT INTO voiceip_login_type_1 (title) VALUES ('Office')" );
        int a = sql( "INSERT INTO user_login_1 (cid, login, date1, date2, status, comment, type, object_id) VALUES (?, 11, '2026-01-01', '2026-01-31', 0, 'a', ?, 5)", contract, type );
        int b = sql( "INSERT INTO user_login_1 (cid, login, date1, status, comment, type) VALUES (?, 12, '2026-02-01', 1, 'b', 0)", contract );
        int c = sql( "INSERT INTO user_login_1 (cid, login, date1, status, comment, type) VALUES (?, 13, '2026-02-01', 0, 'c', 999)", contract );
        sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, '301'), (?, '302')", a, a );

        Document list = executer( "ContractInfo", "cid", String.valueOf( contract ) );
        assertEquals( "3", xpath( list, "count(/data/table/data/row)" ) );
        // Rows are picked by f0, the login id; f1 is the number, f2 the aliases joined by ", ", f3
        // "date1 - date2", f4 the type title, f5 the status text and f6 the comment.
        String row = "/data/table/data/row[@f0=" + a + "]";
        assertEquals( "11", xpath( list, row + "/@f1" ) );
        assertEquals( "301, 302", xpath( list, row + "/@f2" ) );
        assertEquals( "01.01.2026 - 31.01.2026", xpath( list, row + "/@f3" ) );
        assertEquals( "Office", xpath( list, row + "/@f4" ) );
        assertEquals( "разрешен", xpath( list, row + "/@f5" ) );
        assertEquals( "a", xpath( list, row + "/@f6" ) );
        // Type 0 shows as "по умолчанию" and a type with no row as "???"; status 1 shows
        // "запрещен" where a's status 0 shows "разрешен".
        assertEquals( "по умолчанию", xpath( list, "/data/table/data/row[@f0=" + b + "]/@f4" ) );
        assertEquals( "запрещен", xpath( list, "/data/table/data/row[@f0=" + b + "]/@f5" ) );
        assertEquals( "???", xpath( list, "/data/table/data/row[@f0=" + c + "]/@f4" ) );

        // On 10.02.2026 a has ended while b and c have begun, leaving 2 rows; object_id 5 keeps
        // only a.
        assertEquals( "2", xpath( executer( "ContractInfo", "cid", String.valueOf( contract ), "actualItemsDate", "10.02.2026" ), "count(//row)" ) );
        assertEquals( "1", xpath( executer( "ContractInfo", "cid", String.valueOf( contract ), "object_id", "5" ), "count(//row)" ) );
        assertEquals( "error", xpath( executer( "ContractInfo" ), "/data/@status" ) );

        // The attribute makes the delete check cover user_attr_1 as well as the login and alias
        // rows.
        sql( "INSERT INTO user_attr_1 (lid, attribute, value) VALUES (?, 'Class', 'x')", a );
        assertEquals( "ok", xpath( executer( "DeleteLogin", "cid", String.valueOf( contract ), "id", String.valueOf( a ) ), "/data/@status" ) );
        assertEquals( "0", value( "SELECT COUNT(*) FROM user_login_1 WHERE id=?", a ) );
        assertEquals( "0", value( "SELECT COUNT(*) FROM user_alias_1 WHERE login_id=?", a ) );
        assertEquals( "0", value( "SELECT COUNT(*) FROM user_attr_1 WHERE lid=?", a ) );
    }

    @Test
    public void radiusAttributesAreSetAndRead() throws Exception
    {
        String lid = newLogin( "date1", "01.01.2026" );
        // A second write to h323-ivr-out replaces its value instead of adding a row, so two
        // attributes give 2 rows and h323-ivr-out reads b.
        executer( "UpdateRadiusInfo", "lid", lid, "atribut", "h323-ivr-out", "value", "a", "realm", "" );
        executer( "UpdateRadiusInfo", "lid", lid, "atribut", "h323-ivr-out", "value", "b" );
        executer( "UpdateRadiusInfo", "lid", lid, "atribut", "Class", "value", "c", "realm", "r1" );
        Document attrs = executer( "RadiusInfo", "lid", lid );
        assertEquals( "2", xpath( attrs, "count(/data/table/data/row)" ) );
        assertEquals( "b", xpath( attrs, "/data/table/data/row[@attribute='h323-ivr-out']/@value" ) );
        assertEquals( "r1", xpath( attrs, "/data/table/data/row[@attribute='Class']/@realm" ) );
    }
}
