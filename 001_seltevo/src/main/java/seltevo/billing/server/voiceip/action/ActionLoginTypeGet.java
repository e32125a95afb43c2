/*
 * Loads one login type of module mid and writes its settings as attributes of a "type" element
 * under the root node. The attribute names match the request parameters read by
 * ActionLoginTypeUpdate, so the client can send back what it received. The multi-line attributes
 * and comment go into the child elements "attrs" and "comment" through stringToLines.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.LoginType;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionLoginTypeGet extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        // A non-positive id or mid is rejected with BGIllegalArgumentException.
        if (id > 0 && mid > 0) {
            LoginType type = new LoginTypeManager(con, mid).getTypeById(id);
            // An unknown id adds nothing to the output and raises no error.
            if (type != null) {
                Element typeEl = createElement(rootNode, "type");
                typeEl.setAttribute("title", type.getTitle());
                typeEl.setAttribute("brm", String.valueOf(type.getBalanceRecalcMode()));
                // Booleans are sent as "1" or "0", the same values the update action tests with ==
                // 1.
                if (type.isCheckPassword()) {
                    typeEl.setAttribute("check_pswd", "1");
                } else {
                    typeEl.setAttribute("check_pswd", "0");
                }
                typeEl.setAttribute("ignore_account", type.isIgnoreAccount() ? "1" : "0");
                // Each mode is written as its integer value, e.g. an outgoing tariff mode of 2
                // becomes "2".
                typeEl.setAttribute("dc_filter", String.valueOf(type.getUseDcFilterMode()));
                typeEl.setAttribute("in_tariff_mode", String.valueOf(type.getIncomingTariffMode()));
                typeEl.setAttribute("out_tariff_mode", String.valueOf(type.getOutgoingTariffMode()));
                typeEl.setAttribute("fm_aci", String.valueOf(type.getFindModeAcctIn()));
                typeEl.setAttribute("fm_aco", String.valueOf(type.getFindModeAcctOut()));
                typeEl.setAttribute("fm_aui", String.valueOf(type.getFindModeAuthIn()));
                typeEl.setAttribute("fm_auo", String.valueOf(type.getFindModeAuthOut()));
                Element attrsEl = createElement(typeEl, "attrs");
                // The attributes text and the comment are each split by stringToLines under their
                // own child element.
                stringToLines(attrsEl, type.getAttributes());
                Element comment = createElement(typeEl, "comment");
                stringToLines(comment, type.getComment());
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
