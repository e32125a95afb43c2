// Stand-in for the billing host: deletes a login of the contract (parameter id) with its aliases and attributes.
package seltevo.billing.server.call.action;

import java.sql.SQLException;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteLogin extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Login login = getLoginManager().getLoginById( getIntParameter( "id", -1 ) );
        if( login == null || login.getCid() != cid )
            throw new BGIllegalArgumentException();
        getLoginManager().deleteLogin( login.getId() );
    }
}
