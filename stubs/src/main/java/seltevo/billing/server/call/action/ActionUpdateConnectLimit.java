// Stand-in for the billing host: sets how many sessions a login may hold at once.
package seltevo.billing.server.call.action;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import seltevo.billing.server.call.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;

public class ActionUpdateConnectLimit extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE user_login_" + mid + " SET session=? WHERE id=?" ) )
        {
            ps.setInt( 1, getIntParameter( "session", 0 ) );
            ps.setInt( 2, getIntParameter( "lid", -1 ) );
            ps.executeUpdate();
        }
    }
}
