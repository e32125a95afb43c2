// Stand-in for the billing host: a login's number and password for the admin's password tab; none for a new login.
package seltevo.billing.server.call.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.common.BGException;

public class ActionLoginPassword extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Login login = getLoginManager().getLoginById( getIntParameter( "lid", -1 ) );
        Element data = createElement( createElement( rootNode, "table" ), "data" );
        if( login == null )
            return;
        Element row = createElement( data, "row" );
        row.setAttribute( "login", String.valueOf( login.getLogin() ) );
        row.setAttribute( "password", login.getPswd() == null ? "" : login.getPswd() );
    }
}
