/*
 * Checks how VoiceIpLocationFinder resolves a number to a contract, house, fias guid and flat
 * details, and which rows VoiceIpLocationUploader produces. The data method writes the fias
 * parameter ids into Setup and builds a street with two houses mapped to guids. It adds contracts
 * of fc 0 and 1 that each carry the address parameters of both kinds, name and birth-date
 * parameters, an object address, and four logins with one alias each. The find and upload methods
 * turn the results into strings for comparison.
 */
package seltevo.billing.server.voiceip.bean;

import static host.TestHost.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import host.TestHost;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.extension.fias.UploadFileRow;
import ru.seltevo.bgbilling.server.util.Setup;

/** The address of a number, and the upload rows. */
public class LocationTest
{
    /**
     * Ids created once in data and used in the expected strings.
     */
    private static int c0, c1, h5, h7, street;

    @BeforeClass
    public static void data() throws Exception
    {
        TestHost.start();
        // Key and value pairs; each key is written to Setup with the prefix "fias.", so address
        // parameter 1 serves fc 0 and 2 serves fc 1.
        String[] pids = { "address.pid.fc0", "1", "address.pid.fc1", "2", "object.address.pid", "1", "name.pid.fc0", "3", "name.pid.fc1", "4",
            "lastname.pid.fc0", "5", "lastname.pid.fc1", "6", "secondname.pid.fc0", "7", "secondname.pid.fc1", "8", "dob.text.pid", "9", "dob.date.pid", "10" };
        for( int i = 0; i < pids.length; i += 2 )
            Setup.getSetup().set( "fias." + pids[i], pids[i + 1] );

        street = sql( "INSERT INTO address_street (cityid, title) VALUES (7, 'Lenina')" );
        h5 = sql( "INSERT INTO address_house (streetid, house) VALUES (?, '5')", street );
        h7 = sql( "INSERT INTO address_house (streetid, house) VALUES (?, '7')", street );
        // Each house gets its own guid row in the fias house map; these guids appear in the find
        // results and the upload rows.
        sql( "INSERT INTO fias_house_map VALUES (?, 'guid-5', '5', '', '', '2', '0'), (?, 'guid-7', '7', '1', '', '2', '0')", h5, h7 );
        c0 = sql( "INSERT INTO contract (title, fc) VALUES ('person', 0)" );
        c1 = sql( "INSERT INTO contract (title, fc) VALUES ('firm', 1)" );
        int noAddress = sql( "INSERT INTO contract (title, fc) VALUES ('no address', 0)" );
        // each contract also has the address parameter of the other fc, which must not be taken
        sql( "INSERT INTO contract_parameter_type_2 VALUES (?, 1, ?, '1', '2', '12', 'Lenina 5-12'), (?, 2, ?, '9', '9', '99', 'wrong'),"
            + " (?, 2, ?, '3', '4', '40', 'Lenina 7-40'), (?, 1, ?, '8', '8', '88', 'wrong')", c0, h5, c0, h7, c1, h7, c1, h5 );
        // Parameter 3 is the fc 0 name and 4 the fc 1 name, so c1's parameter 3 must be ignored; 9
        // and 10 hold the birth date as text and as a date.
        sql( "INSERT INTO contract_parameter_type_1 VALUES (?, 3, 'Ivanov Ivan Ivanovich'), (?, 9, 'in 1980'), (?, 10, '01.02.1980'),"
            + " (?, 4, 'OOO Romashka Plus'), (?, 3, 'wrong')", c0, c0, c0, c1, c1 );
        // The address of object 55 lies on house 7 with entrance 6, floor 7 and room 70.
        sql( "INSERT INTO object_param_value_address VALUES (55, 1, ?, '6', '7', '70', 'Lenina 7-70')", h7 );
        // Login 200001 has an end date of today, 200002 starts today, 200003 is bound to object
        // 55, and 200004 belongs to a contract without an address.
        login( c0, 0, "'2020-01-01'", "CURDATE()", "200001" );
        login( c1, 0, "CURDATE()", "NULL", "200002" );
        login( c0, 55, "NULL", "NULL", "200003" );
        login( noAddress, 0, "NULL", "NULL", "200004" );
    }

    /** A login with one alias; the dates are SQL expressions. */
    private static void login( int cid, int objectId, String date1, String date2, String alias ) throws Exception
    {
        // The dates are pasted into the SQL text so that NULL or CURDATE() works as written; the
        // login number is the alias parsed as a long.
        int id = sql( "INSERT INTO user_login_1 (cid, login, object_id, date1, date2) VALUES (?, ?, ?, " + date1 + ", " + date2 + ")", cid, Long.parseLong( alias ), objectId );
        sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, ?)", id, alias );
    }

    private static String find( String number )
    {
        // A new finder is built for each lookup, and its result is compared through toString.
        return new VoiceIpLocationFinder( 1 ).findAddressByNumber( number ).toString();
    }

    private static List<String> upload() throws Exception
    {
        List<String> result = new ArrayList<>();
        for( UploadFileRow row : new VoiceIpLocationUploader( 1 ).getRowList() )
            result.add( row.toString() );
        return result;
    }

    @Test
    public void addressAndUploadRowOfTheSameNumber() throws Exception
    {
        assertEquals( "find=true cid=" + c0 + " house=" + h5 + " guid=guid-5 entrance=1 floor=2 room=12", find( "200001" ) );
        // The upload row splits the name into three fields and takes the birth date from parameter
        // 10, not the free text in 9.
        assertTrue( upload().contains( "200001;guid-5;5;;;2;0;1;2;12;;1;2;Ivanov;Ivan;Ivanovich;01.02.1980;Lenina 5-12;;;7;" + street + ";0" ) );
    }

    @Test
    public void contractAddressByFc() throws Exception
    {
        assertEquals( "find=true cid=" + c0 + " house=" + h5 + " guid=guid-5 entrance=1 floor=2 room=12", find( "200001" ) );
        assertEquals( "find=true cid=" + c1 + " house=" + h7 + " guid=guid-7 entrance=3 floor=4 room=40", find( "200002" ) );
    }

    @Test
    public void objectAddress() throws Exception
    {
        assertEquals( "find=true cid=" + c0 + " house=" + h7 + " guid=guid-7 entrance=6 floor=7 room=70", find( "200003" ) );
    }

    @Test
    public void unknownNumber() throws Exception
    {
        // An unknown number yields find=false, cid 0 and null for every address field.
        assertEquals( "find=false cid=0 house=null guid=null entrance=null floor=null room=null", find( "299999" ) );
    }

    @Test
    public void rowsOfBothKindsWithoutUnverified() throws Exception
    {
        List<String> rows = upload();
        // Three rows: 200004 is left out because its contract has no address.
        assertEquals( 3, rows.size() );
        // the object's row comes after the contracts' rows; the contract without an address is left out
        assertEquals( "200003;guid-7;7;1;;2;0;6;7;70;;1;2;Ivanov;Ivan;Ivanovich;01.02.1980;Lenina 7-70;;;7;" + street + ";0", rows.get( 2 ) );
        // The first two rows are compared as a set, since their order is not asserted.
        assertEquals( new TreeSet<>( Arrays.asList(
            "200001;guid-5;5;;;2;0;1;2;12;;1;2;Ivanov;Ivan;Ivanovich;01.02.1980;Lenina 5-12;;;7;" + street + ";0",
            "200002;guid-7;7;1;;2;0;3;4;40;;1;1;;OOO Romashka Plus;;;Lenina 7-40;;;7;" + street + ";1" ) ),
            new TreeSet<>( rows.subList( 0, 2 ) ) );
    }

    @Test
    public void failedReadIsNoUpload() throws Exception
    {
        // With the value 2 both reads throw BGException, so a failed read surfaces as an error.
        assertThrows( BGException.class, () -> new VoiceIpLocationUploader( 2 ).getNoObjectNumber() );
        assertThrows( BGException.class, () -> new VoiceIpLocationUploader( 2 ).getObjectNumber() );
    }
}
