/*
 * Reads the logins of one contract from a module's user_login_<mid> table as LoginInfo beans. Both
 * getLoginList forms build one query whose optional object and date filters change the placeholder
 * count. They bind the contract id and, when a date is given, that date twice, then map each row
 * with getLoginInfoFromRs. Any failure is rethrown as BGException.
 */
package seltevo.billing.server.voiceip.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;

public class LoginInfoManager
{
    private Connection con;
    private String tableName;

    public LoginInfoManager(Connection con, int mid)
    {
        this.con = con;
        this.tableName = "user_login_" + mid;
    }

    public List<LoginInfo> getLoginList(int cid, int objectId) throws BGException
    {
        // A null date adds no validity filter, so logins of any period are returned.
        return getLoginList(cid, objectId, null);
    }


    public List<LoginInfo> getLoginList(int cid, int objectId, Date date) throws BGException
    {
        List<LoginInfo> userLoginList = new ArrayList<LoginInfo>();

        try
        {
            String query = "SELECT id, login, date1, date2, type, status, comment FROM "+tableName+" WHERE cid=?";
            // Only a positive objectId narrows the list; 0 keeps logins of all objects. The value
            // is an int, so it is written into the query text rather than bound.
            if (objectId > 0) {
            	query += " AND object_id="+objectId;
            }
            // A login matches when date lies between date1 and date2, both inclusive, with an
            // empty end left open; one whose date2 is yesterday is excluded.
            if (date != null) {
            	// фильтр по дате
            	query += " AND (date1<=? OR date1 IS NULL) AND (date2>=? OR date2 IS NULL)";
            }
            // Sorting by login, then start date, keeps the periods of one login next to each
            // other.
            query += " ORDER BY login, date1";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                // Placeholder 1 is always cid; 2 and 3 exist only with the date filter, and the
                // object filter adds none because its value is inlined.
                ps.setInt(1, cid);
                if (date != null) {
                    ps.setDate(2, TimeUtils.convertDateToSqlDate(date));
                    ps.setDate(3, TimeUtils.convertDateToSqlDate(date));
                }
                ResultSet rs = ps.executeQuery();

                while(rs.next())
                {
                    userLoginList.add(getLoginInfoFromRs(rs));
                }
            }
        }
        catch(Exception e)
        {
            // Any exception, not just SQLException, becomes BGException, so callers handle one
            // checked type.
            throw new BGException(e);
        }

        return userLoginList;
    }

    private LoginInfo getLoginInfoFromRs(ResultSet rs) throws SQLException
    {
        LoginInfo loginInfo = new LoginInfo();

        // Columns are read by position and must stay in the order of the SELECT list.
        loginInfo.setId(rs.getInt(1));
        loginInfo.setLogin(rs.getString(2));

        // An empty date1 or date2 stays null, meaning an open start or end; a present one becomes
        // a java.util.Date with the same millisecond value.
        java.sql.Date dateFrom = rs.getDate(3);
        if (dateFrom != null) {
            loginInfo.setDateFrom(new java.util.Date(dateFrom.getTime()));
        } else {
            loginInfo.setDateFrom(null);
        }
        java.sql.Date dateTo = rs.getDate(4);
        if (dateTo != null) {
            loginInfo.setDateTo(new java.util.Date(dateTo.getTime()));
        } else {
            loginInfo.setDateTo(null);
        }

        loginInfo.setType(rs.getInt(5));
        loginInfo.setStatus(rs.getInt(6));
        loginInfo.setComment(rs.getString(7));

        return loginInfo;
    }
}
