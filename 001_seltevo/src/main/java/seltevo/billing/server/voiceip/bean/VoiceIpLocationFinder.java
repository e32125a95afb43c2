/*
 * Resolves a number string to a contract and a postal address for the module given to the
 * constructor. findAddressByNumber looks for a login valid today that has the number as an alias.
 * It joins that login's contract with the contract address parameter chosen by the contract's fc
 * value. If the login is bound to an object, the object's address parameter gives the address;
 * otherwise the contract parameter row does. SQL errors are printed and the result is returned as
 * filled so far.
 */
package seltevo.billing.server.voiceip.bean;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.kernel.module.common.extension.fias.LocationFinder;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

public class VoiceIpLocationFinder extends LocationFinder
{
    public VoiceIpLocationFinder(int moduleId)
    {
        super(moduleId);
    }

    @Override
    public AddressData findAddressByNumber(String number)
    {
        // Returned as is when nothing matches; setFind(true) is called only after a house,
        // entrance, floor and flat have been read.
        AddressData result = new AddressData(this);

        Setup.getSetup().getModuleSetup(moduleId);

        try
        {
            String tableUserLogin="user_login_"+moduleId;
            String tableUserAlias="user_alias_"+moduleId;

            Setup.getSetup().getInt("find.location.address.pid", -1);

            PreparedStatement ps1=con.prepareStatement("SELECT " +
                    "t_login.cid,t_login.object_id,t_type.hid,t_type.pod,t_type.flat,t_type.floor " +
                    "FROM "+tableUserLogin+" as t_login JOIN "+tableUserAlias+" AS t_alias ON t_login.id=t_alias.login_id " +
                    "JOIN contract AS c ON c.id = t_login.cid " +
                    "JOIN contract_parameter_type_2 AS t_type ON t_type.cid = t_login.cid " +
                    "AND ((c.fc=0 AND t_type.pid =?) OR (c.fc=1 AND t_type.pid =?)) " +
                    "WHERE t_alias.login_alias=? AND (t_login.date1 IS NULL OR t_login.date1 <= ? ) AND (t_login.date2 IS NULL OR t_login.date2 >= ? )");
            // Placeholders are filled in order: the pid for fc=0 contracts, the pid for fc=1
            // contracts, the alias, then the same current date for the start and end checks. Both
            // checks are inclusive, and an empty date1 or date2 counts as open.
            int index = 1;
            ps1.setInt(index++, getAddressPid(true));
            ps1.setInt(index++, getAddressPid(false));
            ps1.setString(index++, number);
            Calendar now = new GregorianCalendar();
            ps1.setDate(index++, TimeUtils.convertCalendarToSqlDate(now));
            ps1.setDate(index++, TimeUtils.convertCalendarToSqlDate(now));

            // Listing ps1 in the resource header closes it together with the result set when the
            // block ends.
            try (ps1; ResultSet rs1 = ps1.executeQuery())
            {
                // Only the first matching row is used; further logins with the same alias are not
                // read.
                if (rs1.next())
                {
                    result.setCid(rs1.getInt("t_login.cid"));
                    int objectId = rs1.getInt("t_login.object_id");
                    // An object_id of 0 or less means the login has no object, so the contract
                    // parameter columns already fetched give the address.
                    if (objectId > 0)
                    {
                        // A second query reads the object's address; if it finds no row, the
                        // result keeps the cid but stays not found.
                        PreparedStatement ps2 = con.prepareStatement("select hid,pod,flat,floor from object_param_value_address AS t where t.param_id=? ANd t.object_id = ?");
                        ps2.setInt(1, getObjectAddressPid());
                        ps2.setInt(2, objectId);
                        try (ps2; ResultSet rs2 = ps2.executeQuery())
                        {
                            if (rs2.next())
                            {
                                // getInt returns 0 for an empty hid, and that 0 is then passed to
                                // getHouseGuid.
                                int houseId = rs2.getInt("hid");
                                result.setHouseId(String.valueOf(houseId));
                                result.setHouseGuid(getHouseGuid(houseId));
                                result.setEntrance(rs2.getString("pod"));
                                result.setLevel(rs2.getString("floor"));
                                result.setRoom(rs2.getString("flat"));
                                result.setFind(true);
                            }
                        }
                    }
                    else
                    {
                        int houseId = rs1.getInt("t_type.hid");
                        result.setHouseId(String.valueOf(houseId));
                        result.setHouseGuid(getHouseGuid(houseId));
                        result.setEntrance(rs1.getString("t_type.pod"));
                        result.setLevel(rs1.getString("t_type.floor"));
                        result.setRoom(rs1.getString("t_type.flat"));
                        result.setFind(true);
                    }
                }
            }
        }
        catch(SQLException e)
        {
            // The error is printed only, so the caller gets the result as filled before the
            // failure.
            e.printStackTrace();
        }

        return result;
    }
}
