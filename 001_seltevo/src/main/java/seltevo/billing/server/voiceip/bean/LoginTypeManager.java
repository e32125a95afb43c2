/*
 * Maps the rows of a module's voiceip_login_type_<mid> table to LoginType objects and back. Each
 * row becomes a bean through getTypeFromRs. getTypeList returns all types ordered by title,
 * getTypeMap indexes that list by id, and getTypeById fetches one. updateType picks insert or
 * update from the id, and getAttributesMap reads only the attrs column and parses it into name and
 * value pairs per type id.
 */
package seltevo.billing.server.voiceip.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Reads and writes login types of one module; a failed save or delete throws, the other methods
 * print an SQL error and return an empty or null result instead of throwing.
 */
public class LoginTypeManager
{
    /**
     * The caller owns the connection; this class closes only the statements and result sets it
     * creates.
     */
    private Connection con;
    private String tableName;

    public LoginTypeManager(Connection con, int mid)
    {
        this.con = con;
        this.tableName = "voiceip_login_type_"+ mid;
    }

    /**
     * Built from getTypeList, so a read error gives an empty or partial map rather than an
     * exception.
     */
    public Map<Integer, LoginType> getTypeMap()
    {
        Map<Integer, LoginType> result = new HashMap<Integer, LoginType>();

        for(LoginType type :  getTypeList())
        {
            result.put(type.getId(), type);
        }

        return result;
    }

    public List<LoginType> getTypeList()
    {
        List<LoginType> result = new ArrayList<LoginType>();

        // Rows read before an error are kept, so the list can be partial as well as empty.
        String query = "SELECT * FROM "+tableName+" ORDER BY title";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while(rs.next())
            {
                result.add(getTypeFromRs(rs));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public void updateType(LoginType type) throws BGException
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;

            // An id of 0 or less inserts a new row; the generated id is not read back, so the
            // passed object keeps its old id.
            if(type.getId() <= 0)
            {
                query = "INSERT INTO "+tableName+" (brm, pswd_check, fm_aci, fm_aco, fm_aui, fm_auo, dc_filter, title, comment, out_tariff_mode, in_tariff_mode, ignore_account, attrs) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                ps = con.prepareStatement(query);
            }
            else
            {
                query = "UPDATE "+tableName+" SET " +
                        "brm=?, pswd_check=?, fm_aci=?, fm_aco=?, fm_aui=?, fm_auo=?, dc_filter=?, title=?, comment=?, out_tariff_mode=?, " +
                        "in_tariff_mode=?, ignore_account=?, attrs=? WHERE id=?";

                ps = con.prepareStatement(query);
                // The 14th placeholder is the WHERE id. Placeholders 1 to 13 are shared by both
                // statements, so the two column lists must keep the same order.
                ps.setInt(14, type.getId());
            }

            ps.setInt(1,type.getBalanceRecalcMode());
            ps.setBoolean(2, type.isCheckPassword());
            ps.setInt(3, type.getFindModeAcctIn());
            ps.setInt(4, type.getFindModeAcctOut());
            ps.setInt(5, type.getFindModeAuthIn());
            ps.setInt(6, type.getFindModeAuthOut());
            ps.setInt(7, type.getUseDcFilterMode());
            ps.setString(8, type.getTitle());
            ps.setString(9, type.getComment());
            ps.setInt(10, type.getOutgoingTariffMode());
            ps.setInt(11, type.getIncomingTariffMode());
            ps.setBoolean(12, type.isIgnoreAccount());
            ps.setString(13, type.getAttributes());

            ps.executeUpdate();
            ps.close();
        }
        catch(Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Deleting an id that has no row changes nothing and raises no error.
     */
    public void deleteType(int id) throws BGException
    {
        try
        {
            String query = "DELETE FROM "+tableName+" WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
        catch(Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public LoginType getTypeById(int id)
    {
        LoginType result = null;

        try
        {
            String query = "SELECT * FROM "+tableName+" WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();

            if(rs.next())
            {
                result = getTypeFromRs(rs);
            }

            rs.close();
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Columns are read by name, so the column order of SELECT * does not matter, but every named
     * column must exist.
     */
    private LoginType getTypeFromRs(ResultSet rs) throws SQLException
    {
        LoginType result = new LoginType();

        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setComment(rs.getString("comment"));
        result.setBalanceRecalcMode(rs.getInt("brm"));
        result.setCheckPassword(rs.getBoolean("pswd_check"));
        result.setFindModeAcctIn(rs.getInt("fm_aci"));
        result.setFindModeAcctOut(rs.getInt("fm_aco"));
        result.setFindModeAuthIn(rs.getInt("fm_aui"));
        result.setFindModeAuthOut(rs.getInt("fm_auo"));
        result.setUseDcFilterMode(rs.getInt("dc_filter"));
        result.setOutgoingTariffMode(rs.getInt("out_tariff_mode"));
        result.setIncomingTariffMode(rs.getInt("in_tariff_mode"));
        result.setIgnoreAccount(rs.getBoolean("ignore_account"));
        result.setAttributes(rs.getString("attrs"));

        return result;
    }

    /**
     * Parses each type's attrs text into [name, value] pairs keyed by type id. A null attrs gives
     * no entry, while text with no usable line gives an empty list.
     */
    public Map<Integer, List<String[]>> getAttributesMap()
    {
        Map<Integer, List<String[]>> result = new HashMap<Integer, List<String[]>>();

        try(Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT id, attrs FROM "+tableName))
        {
            while(rs.next())
            {
                int tid = rs.getInt(1);

                String attrsText = rs.getString(2);
                if (attrsText != null)
                {
                    // Splits on newlines and drops whitespace around them, including \r, so CRLF
                    // text splits the same way. Spaces around '=' are kept.
                    String[] attrs = attrsText.split("\\s*\n\\s*");

                    List<String[]> attrList = new ArrayList<String[]>(5);

                    for(String attrAndValue : attrs)
                    {
                        int pos = attrAndValue.indexOf("=");
                        // Splitting at the first '=' turns x=1, y=2=3 and z into [x, 1] and [y,
                        // 2=3]; z has no '=' and a line starting with '=' has pos 0, so both are
                        // skipped.
                        if (pos > 0)
                        {
                            String attr  = attrAndValue.substring(0, pos);
                            String value = attrAndValue.substring(pos + 1);
                            attrList.add(new String[]{attr, value});
                        }
                    }

                    result.put(tid, attrList);
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
