/*
 * Builds a voice-IP login from request parameters for the contract in the inherited cid and passes
 * it to updateLogin together with a new VoiceIpLoginManager. A lid of 0 starts a new login and a
 * positive lid loads the existing one. When a closed-period date is in force for this action, the
 * old and new validity dates are checked against it before any field is set.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.VoiceIpLogin;
import seltevo.billing.server.voiceip.bean.VoiceIpLoginManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionUpdateLoginInfo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int lid = getIntParameter("lid", -1);
        // lid 0 is allowed and means "create", so only negative ids fail; the contract id must be
        // positive in both cases.
        if (lid < 0 || cid <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        VoiceIpLogin login = null;

        Date newdate1 = getDateParameter("date1");
        Date newdate2 = getDateParameter("date2");

        // The loaded login is needed before the period check so its stored dates can be compared
        // with the requested ones.
        if (lid > 0)
        {
            login = (VoiceIpLogin) getLoginManager().getLoginById(lid);
        }
        else
        {
            login = new VoiceIpLogin();
        }

        Calendar closedDate = null;
        // A non-null calendar means closed-period checking is on for this module and user; null
        // skips the date check entirely.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking(
                "ActionUpdateLoginInfo", mid, userID)) != null)
        {
            Date olddate1 = null, olddate2 = null;

            // A new login has no stored dates, so both old values stay null and only the new dates
            // are checked.
            if (lid > 0)
            {
                olddate1 = login.getDate1();
                olddate2 = login.getDate2();
            }
            ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1,
                    olddate2, newdate1, newdate2);
        }

        login.setId(lid);
        login.setCid(cid);
        // The flag is inverted: access 0, or a missing parameter, gives status true, and any other
        // value gives false.
        login.setStatus(getIntParameter("access", 0) == 0);
        login.setDate1(newdate1);
        login.setDate2(newdate2);
        login.setPswd(getParameter("login_pswd"));
        login.setComment(getParameter("comment"));
        login.setObjectId(getIntParameter("object_id", 0));
        login.setType(getIntParameter("type", 0));

        updateLogin(login, new VoiceIpLoginManager(con, mid));
    }
}
