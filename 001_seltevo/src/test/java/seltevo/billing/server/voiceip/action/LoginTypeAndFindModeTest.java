/*
 * Checks the login type actions and FindModeList through TestHost.executer. A type is created by
 * LoginTypeUpdate without an id, found by its title and updated with its id. It is then read back
 * by the list, table and get actions and finally deleted. The error test and the find-mode test
 * stand alone.
 */
package seltevo.billing.server.voiceip.action;

import static host.TestHost.executer;
import static host.TestHost.xpath;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import host.TestHost;

/**
 * Login types and find modes through the executer.
 */
public class LoginTypeAndFindModeTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestHost.start();
    }

    @Test
    public void loginTypesAreSavedListedReadAndDeleted() throws Exception
    {
        executer( "LoginTypeUpdate", "title", "Office", "comment", "floor 2", "brm", "0", "check_pswd", "1", "fm_auo", "2", "attrs", "a=1\nb=2" );
        String id = TestHost.value( "SELECT id FROM voiceip_login_type_1 WHERE title='Office'" );
        // This save omits check_pswd and brm, and the card below reads 0 and 1 for them, not the
        // values from the first save.
        executer( "LoginTypeUpdate", "id", id, "title", "Office 2", "comment", "floor 3", "ignore_account", "1" );

        Document list = executer( "LoginTypeList" );
        assertEquals( "Office 2", xpath( list, "/data[@status='ok']/list/item[@id=" + id + "]/@title" ) );
        assertEquals( "floor 3", xpath( executer( "LoginTypeTable" ), "/data/table/data/row[@id=" + id + "]/@comment" ) );

        Document type = executer( "LoginTypeGet", "id", id );
        assertEquals( "0", xpath( type, "/data/type/@check_pswd" ) );
        assertEquals( "1", xpath( type, "/data/type/@ignore_account" ) );
        assertEquals( "1", xpath( type, "/data/type/@brm" ) );
        // The comment comes back as a row element inside comment, not as an attribute.
        assertEquals( "floor 3", xpath( type, "/data/type/comment/row" ) );

        executer( "LoginTypeDelete", "id", id );
        assertEquals( "0", xpath( executer( "LoginTypeList" ), "count(/data/list/item[@id=" + id + "])" ) );
    }

    @Test
    public void loginTypeErrors() throws Exception
    {
        // mid 0 is rejected with the text Illegal argument, an unknown id is still ok but returns
        // an empty data element, and saving under mid 2 fails.
        Document noMid = executer( "LoginTypeList", "mid", "0" );
        assertEquals( "error", xpath( noMid, "/data/@status" ) );
        assertEquals( "Illegal argument", xpath( noMid, "/data" ) );
        Document unknown = executer( "LoginTypeGet", "id", "999999" );
        assertEquals( "ok", xpath( unknown, "/data/@status" ) );
        assertEquals( "0", xpath( unknown, "count(/data/*)" ) );
        assertEquals( "error", xpath( executer( "LoginTypeUpdate", "mid", "2", "title", "Office" ), "/data/@status" ) );
    }

    @Test
    public void findModesComeFromTheModuleSetup() throws Exception
    {
        // The entries are given out of order and entry 3 has no value: the list keeps only entries
        // with a value, ordered by their number.
        TestHost.moduleSetup( "findmode.2.title=By alias\nfindmode.2.value=Calling-Station-Id=ALIAS\n"
            + "findmode.1.title=By login\nfindmode.1.value=User-Name=LOGIN\nfindmode.3.title=No value" );
        Document modes = executer( "FindModeList" );
        assertEquals( "2", xpath( modes, "count(/data/list/item)" ) );
        assertEquals( "By login", xpath( modes, "/data/list/item[1][@id=1]/@title" ) );
        assertEquals( "By alias", xpath( modes, "/data/list/item[2][@id=2]/@title" ) );
    }
}
