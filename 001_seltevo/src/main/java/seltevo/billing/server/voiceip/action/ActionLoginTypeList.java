/*
 * Lists the login types of module mid under the root node, using the generic buildList helper; a
 * non-positive mid is rejected.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionLoginTypeList extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        if (mid > 0) {
            buildList(rootNode, new LoginTypeManager(con, mid).getTypeList());
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
