/*
 * Drives the voiceip public pages through an HTTP client and checks both the returned HTML and the
 * database rows it leaves. The class setup starts the test host and inserts one contract pattern,
 * and every test calls setup first so the registration settings point at that pattern. The page
 * method prefixes the module, mid and action pairs to each request, and register fills in the
 * whole CreateContract form. The tests cover a full registration behind a captcha read back from
 * the session, the validation messages, refusal when no login is free, and the searchable
 * reference book.
 */
package seltevo.billing.server.voiceip.action.pub;

import static host.TestHost.sql;
import static host.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;

import org.junit.BeforeClass;
import org.junit.Test;

import host.TestHost;
import seltevo.billing.server.util.captcha.Captcha;

/**
 * Public self-registration and the public reference book, as HTML pages.
 */
public class RegistrationTest
{
    /**
     * Id of the contract pattern inserted once for the class; setup writes it into the
     * registration settings that every test uses.
     */
    private static int pattern;

    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
        // The value sql returns for this insert is used as the pattern id, so the pattern must
        // exist before any setup call.
        pattern = sql( "INSERT INTO contract_pattern (title, data) VALUES ('WEB', '<data><modules/></data>')" );
    }

    private static void setup( String more )
    {
        // Parameter ids 1, 2 and 3 hold the name, the reference-book flag and the email; aliases
        // must have four digits and lie in 5000-5009 or equal 5020; more is appended as further
        // lines after these fixed keys.
        TestHost.moduleSetup( "web.register.contract.pattern=" + pattern + "\nweb.register.fio.param=1\nweb.register.refbook.param=2\n"
            + "web.register.email.param=3\nweb.register.alias.range=5000-5009;5020\nweb.register.alias.size=4\ntop.nocard.login=10000\n" + more );
    }

    private static String page( HttpClient client, String action, String... params ) throws Exception
    {
        // Parameters alternate name and value; for example, page(client, "CreateContract",
        // "getcaptcha", "1") sends module=voiceip, mid=1, action=CreateContract, getcaptcha=1.
        String[] all = new String[params.length + 6];
        System.arraycopy( new String[] { "module", "voiceip", "mid", "1", "action", action }, 0, all, 0, 6 );
        System.arraycopy( params, 0, all, 6, params.length );
        return TestHost.call( client, "pub", all );
    }

    private static String register( HttpClient client, String fio, String email, String alias, String p1, String p2, String captcha ) throws Exception
    {
        // ref is always "1"; the registration test later finds this value in the type-5 parameter
        // 2.
        return page( client, "CreateContract", "fio", fio, "email", email, "alias", alias, "passw1", p1, "passw2", p2, "ref", "1", "captcha", captcha );
    }

    @Test
    public void registerWithCaptcha() throws Exception
    {
        setup( "" );
        HttpClient client = TestHost.newClient();
        // An empty form proposes the first alias of the range, 5000.
        assertTrue( page( client, "CreateContract" ).contains( "name=\"alias\" value=\"5000\"" ) );
        // Asking for the captcha makes the server store the expected code in the session under the
        // Captcha class name; the test reads it there instead of from the image.
        page( client, "CreateContract", "getcaptcha", "1" );
        String code = (String)TestHost.sessionAttribute( client, Captcha.class.getName() );
        String done = register( client, "Ivanov Ivan", "ivan@example.com", "5003", "pw1", "pw1", code );
        // The new contract is found by its comment, which registration fills with the entered
        // name.
        String cid = value( "SELECT id FROM contract WHERE comment='Ivanov Ivan'" );
        // The success page shows the contract as the pattern title WEB, a dash and the new
        // contract id.
        assertTrue( done, done.contains( "class=\"contract\">WEB-" + cid + "<" ) );
        // The email goes to type-3 parameter 3 and the ref value 1 to type-5 parameter 2, both on
        // the new contract.
        assertEquals( "ivan@example.com 1", value( "SELECT CONCAT_WS(' ', e.email, f.val) FROM contract_parameter_type_3 e JOIN contract_parameter_type_5 f ON f.cid=e.cid AND f.pid=2 WHERE e.cid=? AND e.pid=3", cid ) );
        // The chosen alias 5003 is attached to a login of the new contract that keeps the entered
        // password and a fixed comment saying it was created on the web.
        assertEquals( "pw1 Создан через web", value( "SELECT CONCAT_WS(' ', l.pswd, l.comment) FROM user_login_1 l JOIN user_alias_1 a ON a.login_id=l.id WHERE a.login_alias='5003' AND l.cid=?", cid ) );

        // Posting the same form again with an empty captcha still shows the earlier contract, and
        // the count below proves no second contract was made.
        assertTrue( register( client, "Ivanov Ivan", "ivan@example.com", "5003", "pw1", "pw1", "" ).contains( "WEB-" + cid ) );
        assertEquals( "1", value( "SELECT COUNT(*) FROM contract WHERE comment='Ivanov Ivan'" ) );
    }

    @Test
    public void registrationMessages() throws Exception
    {
        // The email pattern accepts only corp.org addresses, so an example.com address gets the
        // same prompt as a missing email.
        setup( "web.register.email.param.pattern=.+@corp\\.org" );
        // One login that belongs to no contract holds aliases 5007 and 5008, so both count as
        // taken.
        int lid = sql( "INSERT INTO user_login_1 (cid, login) VALUES (0, 9000)" );
        sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, '5007'), (?, '5008')", lid, lid );
        HttpClient client = TestHost.newClient();
        // The captcha "x" is wrong in each of these calls, yet each page shows its field message,
        // so the field checks run before the captcha check.
        assertTrue( register( client, "", "a@corp.org", "5001", "p", "p", "x" ).contains( "Введите фамилию, имя, отчество." ) );
        assertTrue( register( client, "A", "a@example.com", "5001", "p", "p", "x" ).contains( "Введите email." ) );
        assertTrue( register( client, "A", "a@corp.org", "", "p", "p", "x" ).contains( "Введите желаемый номер телефона." ) );
        // 5010 has four digits but lies outside the range, and the message quotes both the size
        // and the range from the settings.
        assertTrue( register( client, "A", "a@corp.org", "5010", "p", "p", "x" ).contains( "Номер должен состоять из 4 цифр и быть в пределах 5000-5009;5020" ) );
        // 05001 fails on its length, five digits, before the range is considered.
        assertTrue( register( client, "A", "a@corp.org", "05001", "p", "p", "x" ).contains( "Номер должен состоять из 4 цифр" ) );
        String taken = register( client, "A", "a@corp.org", "5007", "p", "p", "x" );
        assertTrue( taken, taken.contains( "Извините, но такой номер уже занят." ) );
        // The taken-number page lists free aliases in ascending order from 5000 and does not show
        // 5003.
        assertTrue( taken, taken.matches( "(?s).*class=\"free\">5000<.*class=\"free\">5001<.*class=\"free\">5002<.*" ) && !taken.contains( ">5003<" ) );
        // Mismatched passwords are reported ahead of the captcha as well.
        assertTrue( register( client, "A", "a@corp.org", "5020", "p", "q", "x" ).contains( "Пароли не совпадают." ) );
        page( client, "CreateContract", "getcaptcha", "1" );
        // Only after a captcha has been requested does a wrong code produce the captcha prompt.
        assertTrue( register( client, "A", "a@corp.org", "5020", "p", "p", "wrong" ).contains( "Введите текст с изображения." ) );
        // None of these refused attempts may leave a contract behind.
        assertEquals( "0", value( "SELECT COUNT(*) FROM contract WHERE comment='A'" ) );
    }

    @Test
    public void noFreeLoginLeavesNoContract() throws Exception
    {
        // With this limit and login 9000 taken, the server reports that no login is free.
        setup( "top.nocard.login=9001" );
        sql( "INSERT INTO user_login_1 (cid, login) VALUES (0, 9000)" );
        HttpClient client = TestHost.newClient();
        page( client, "CreateContract", "getcaptcha", "1" );
        String code = (String)TestHost.sessionAttribute( client, Captcha.class.getName() );
        // The contract total is taken before the attempt, so the check below shows that the
        // refusal created no contract at all.
        String contracts = value( "SELECT COUNT(*) FROM contract" );
        String refused = register( client, "B", "b@example.com", "5005", "p", "p", code );
        // The refusal page keeps the entered alias in the form and shows no contract title.
        assertTrue( refused, refused.contains( "Нет свободных логинов" ) && refused.contains( "name=\"alias\" value=\"5005\"" ) && !refused.contains( "class=\"contract\"" ) );
        assertEquals( contracts, value( "SELECT COUNT(*) FROM contract" ) );

        // Deleting login 9000 frees a login; a fresh captcha code is then fetched and the same
        // form succeeds.
        sql( "DELETE FROM user_login_1 WHERE login=9000" );
        page( client, "CreateContract", "getcaptcha", "1" );
        String done = register( client, "B", "b@example.com", "5005", "p", "p", (String)TestHost.sessionAttribute( client, Captcha.class.getName() ) );
        // The contract id is read through the login that received alias 5005.
        String cid = value( "SELECT l.cid FROM user_login_1 l JOIN user_alias_1 a ON a.login_id=l.id WHERE a.login_alias='5005'" );
        assertTrue( done, cid != null && done.contains( "class=\"contract\">WEB-" + cid + "<" ) );
    }

    @Test
    public void referenceBook() throws Exception
    {
        setup( "" );
        HttpClient client = TestHost.newClient();
        // With the default settings, the list page answers only that the reference book is turned
        // off.
        assertTrue( page( client, "ContractList" ).contains( "Просмотр справочника отключен." ) );
        setup( "web.register.refbook.show=1" );
        int shown = sql( "INSERT INTO contract (title) VALUES ('shown')" );
        int hidden = sql( "INSERT INTO contract (title) VALUES ('hidden')" );
        // Both contracts get the same login number, an alias 77 followed by the contract id, a
        // name, an email and the reference-book flag, which is 1 only for the shown one.
        for( int cid : new int[] { shown, hidden } )
        {
            int lid = sql( "INSERT INTO user_login_1 (cid, login) VALUES (?, 9100)", cid );
            sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, ?)", lid, "77" + cid );
            sql( "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, 1, ?)", cid, "Petrov " + cid );
            sql( "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (?, 3, 'p@example.com')", cid );
            sql( "INSERT INTO contract_parameter_type_5 (cid, pid, val) VALUES (?, 2, ?)", cid, cid == shown ? 1 : 0 );
        }
        // The search by the common part of the name matches both contracts, so the flag alone
        // decides which one is listed.
        String list = page( client, "ContractList", "fio", "Petrov" );
        // Each listed row holds the alias, the name and the email, in that order.
        assertTrue( list, list.contains( "<td>77" + shown + "</td><td>Petrov " + shown + "</td><td>p@example.com</td>" ) );
        assertTrue( list, !list.contains( "77" + hidden ) );
        // Filters are combined: the alias matches, but the email "nobody" leaves zero records.
        assertTrue( page( client, "ContractList", "alias", "77" + shown, "email", "nobody" ).contains( "Записей: 0" ) );
    }
}
