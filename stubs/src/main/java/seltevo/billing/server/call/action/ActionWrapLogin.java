// Stand-in for the billing host: carries a login (lid) over to another contract (contractId) from a date.
package seltevo.billing.server.call.action;

import java.sql.SQLException;
import java.util.Date;

import seltevo.billing.server.call.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionWrapLogin extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int lid = getIntParameter( "lid", -1 );
        int cidTo = getIntParameter( "contractId", -1 );
        Date date = getDateParameter( "date" );
        if( lid <= 0 || cidTo <= 0 || date == null || getLoginManager().getLoginById( lid ) == null )
            throw new BGIllegalArgumentException();
        rootNode.setAttribute( "lid", String.valueOf( getLoginManager().wrapLogin( lid, cidTo, date ) ) );
    }
}
