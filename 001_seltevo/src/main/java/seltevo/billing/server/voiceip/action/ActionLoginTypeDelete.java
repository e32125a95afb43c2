/*
 * Deletes one login type of module mid through LoginTypeManager.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionLoginTypeDelete extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        // Both mid and the "id" parameter must be positive; otherwise BGIllegalArgumentException
        // is thrown and nothing is deleted.
        if (mid > 0 && id > 0) {
            new LoginTypeManager(con, mid).deleteType(id);
        } else {
            throw new BGIllegalArgumentException();
        }
    }

}
