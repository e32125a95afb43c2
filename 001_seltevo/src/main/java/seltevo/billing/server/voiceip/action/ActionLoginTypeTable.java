/*
 * Builds a "table" element with one "row" per login type of module mid, giving the id, title and
 * comment of each.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.LoginType;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionLoginTypeTable extends ActionBase {

    public void doAction() throws SQLException, BGException {
        // Only a negative mid is rejected here, so mid 0 passes this check.
        if (mid >= 0) {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");
            // Rows follow the order returned by getTypeList.
            for (LoginType lt : new LoginTypeManager(con, mid).getTypeList()) {
                Element row = createElement(data, "row");
                row.setAttribute("id", String.valueOf(lt.getId()));
                row.setAttribute("title", lt.getTitle());
                row.setAttribute("comment", lt.getComment());
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }

}
