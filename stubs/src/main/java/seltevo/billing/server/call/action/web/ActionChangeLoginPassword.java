// Stand-in for the billing host: the web cabinet's password change of one of the contract's logins.
package seltevo.billing.server.call.action.web;

import java.sql.SQLException;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionChangeLoginPassword extends ActionBase
{
    /** Parameters lid, the current pswd, and the new one twice as pswd1 and pswd2. */
    @Override
    public void doAction() throws SQLException, BGException
    {
        Login login = getLoginManager().getLoginById( getIntParameter( "lid", -1 ) );
        if( login == null || login.getCid() != cid )
            throw new BGIllegalArgumentException();
        if( !getParameter( "pswd", "" ).equals( login.getPswd() ) )
            throw new BGMessageException( "Неверный пароль" );
        String error = checkPassword( setup, getParameter( "pswd1" ), getParameter( "pswd2" ) );
        if( error != null )
            throw new BGMessageException( error );
        getLoginManager().updatePassword( login.getId(), getParameter( "pswd1" ), userID );
    }
}
