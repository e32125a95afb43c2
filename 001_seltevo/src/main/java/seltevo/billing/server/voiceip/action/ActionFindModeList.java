/*
 * Returns the module's find-mode list under the root node, built from FindModeManager with the
 * module setup, and rejects a non-positive mid with BGIllegalArgumentException.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.FindModeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionFindModeList extends ActionBase {
    public void doAction() throws SQLException, BGException {
        if (mid > 0) {
            buildList(rootNode, new FindModeManager(moduleSetup).getModeList());
        } else
            throw new BGIllegalArgumentException();
    }
}
