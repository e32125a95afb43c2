/*
 * Builds a LoginType from request parameters and saves it for module mid through
 * LoginTypeManager.updateType. The parameter names match the attributes written by
 * ActionLoginTypeGet.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.LoginType;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionLoginTypeUpdate extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        if (mid > 0) {
            LoginType type = new LoginType();
            // An absent id becomes 0. How updateType treats 0 is decided in LoginTypeManager.
            type.setId(getIntParameter("id", 0));
            type.setTitle(getParameter("title", ""));
            type.setComment(getParameter("comment", ""));
            // Defaults when a parameter is missing: brm 1, outgoing tariff mode 2, incoming tariff
            // mode 1, and 0 for the other modes.
            type.setBalanceRecalcMode(getIntParameter("brm", 1));
            // Only the value 1 sets the flag; any other number clears it.
            type.setCheckPassword(getIntParameter("check_pswd", 0) == 1);
            type.setOutgoingTariffMode(getIntParameter("out_tariff_mode", 2));
            type.setIncomingTariffMode(getIntParameter("in_tariff_mode", 1));
            type.setUseDcFilterMode(getIntParameter("dc_filter", 0));
            type.setIgnoreAccount(getIntParameter("ignore_account", 0) == 1);
            type.setFindModeAcctIn(getIntParameter("fm_aci", 0));
            type.setFindModeAcctOut(getIntParameter("fm_aco", 0));
            type.setFindModeAuthIn(getIntParameter("fm_aui", 0));
            type.setFindModeAuthOut(getIntParameter("fm_auo", 0));
            // attrs has no default, so a missing parameter leaves the attributes null.
            type.setAttributes(getParameter("attrs"));
            new LoginTypeManager(con, mid).updateType(type);
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
