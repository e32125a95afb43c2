// Stand-in for the billing host: moves a login (lid) with its sessions to another contract (contractId).
package seltevo.billing.server.call.action;

import java.sql.SQLException;

import seltevo.billing.server.call.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMoveLogin extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int lid = getIntParameter( "lid", -1 );
        int cidTo = getIntParameter( "contractId", -1 );
        if( lid <= 0 || cidTo <= 0 || getLoginManager().getLoginById( lid ) == null )
            throw new BGIllegalArgumentException();
        getLoginManager().moveLogin( lid, cidTo );
    }
}
