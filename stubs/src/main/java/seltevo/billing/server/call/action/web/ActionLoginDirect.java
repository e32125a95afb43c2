// Stand-in for the billing host: enters the web cabinet with a login (or alias) and its password.
package seltevo.billing.server.call.action.web;

import java.sql.SQLException;

import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.common.BGException;

public class ActionLoginDirect extends seltevo.billing.server.call.action.ActionLoginDirect
{
    /** As the admin action; then the cabinet's session keeps the login's contract. */
    @Override
    public void doAction() throws SQLException, BGException
    {
        super.doAction();
        Login login = findLogin( getParameter( "login", "" ).trim(), getParameter( "pswd", "" ) );
        request.getSession( true ).setAttribute( "cid", login.getCid() );
    }
}
