// Stand-in for the billing host: sets a RADIUS attribute of a login.
package seltevo.billing.server.call.action;

import java.sql.SQLException;

import seltevo.billing.server.call.action.base.ActionBase;

public abstract class ActionUpdateRadiusInfo extends ActionBase
{
    /** Sets the attribute of the login in the realm (none when null). */
    protected void updateAttributes( int lid, String attribute, String value, String realm ) throws SQLException
    {
        getLoginManager().setAttribute( lid, attribute, value, realm );
    }
}
