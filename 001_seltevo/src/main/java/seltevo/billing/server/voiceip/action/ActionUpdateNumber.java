/*
 * Inserts or updates a row in ip_phone_user from request parameters. It reads mid and cid from the
 * request into locals rather than using inherited values. A missing or negative mid, cid, nid,
 * number or status ends the action quietly with no change. nid 0 inserts a new row with all
 * fields. A positive nid updates only password, status, dates and comment of the row with that id,
 * leaving cid, mid and number as stored.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;

public class ActionUpdateNumber extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int mid = getIntParameter("mid", -1);
        int cid = getIntParameter("cid", -1);
        int nid = getIntParameter("nid", -1);

        int number = getIntParameter("number", -1);
        String pswd = getParameter("password");
        int status = getIntParameter("status", -1);
        String date1 = getParameter("date1");
        String date2 = getParameter("date2");
        String comment = getParameter("comment");

        // Each of these defaults to -1 when absent, so a missing parameter lands here and returns
        // without any error shown.
        if (mid < 0 || cid < 0 || nid < 0 || number < 0 || status < 0)
            return;

        Calendar d1 = TimeUtils.convertStringToCalendar(date1);
        Calendar d2 = TimeUtils.convertStringToCalendar(date2);
        // Either date may be blank and so null; the order check applies only when both are
        // present, for example 10th to 5th of a month is rejected.
        if (d1 != null && d2 != null && d1.after(d2))
        {
            throw new BGMessageException("Начало периода позже конца");
        }

        if (nid == 0)
        {
            String query = "INSERT INTO ip_phone_user ( cid, mid, number, pswd, status, date1, date2, comment ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, cid);
                ps.setInt(2, mid);
                ps.setInt(3, number);
                ps.setString(4, pswd);
                ps.setInt(5, status);
                // Calendar is turned into java.sql.Date through its millisecond time; a null
                // calendar writes SQL NULL, which leaves the period open on that side.
                ps.setDate(6,
                        d1 == null ? null : new Date(d1.getTime().getTime()));
                ps.setDate(7,
                        d2 == null ? null : new Date(d2.getTime().getTime()));
                ps.setString(8, comment);
                ps.executeUpdate();
            }
        }
        else
        {
            // The WHERE matches on the row id from nid only, so mid and cid from the request do
            // not restrict which row is changed.
            String query = "UPDATE ip_phone_user SET pswd=?, status=?, date1=?, date2=?, comment=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setString(1, pswd);
                ps.setInt(2, status);
                ps.setDate(3,
                        d1 == null ? null : new Date(d1.getTime().getTime()));
                ps.setDate(4,
                        d2 == null ? null : new Date(d2.getTime().getTime()));
                ps.setString(5, comment);
                ps.setInt(6, nid);
                ps.executeUpdate();
            }
        }
    }
}
