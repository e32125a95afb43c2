// Stand-in for the billing host: finds a login by its number or alias and checks its password.
package seltevo.billing.server.call.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionLoginDirect extends ActionBase
{
    /** Parameters login (number or alias) and pswd; answers the login and its contract. */
    @Override
    public void doAction() throws SQLException, BGException
    {
        enter( findLogin( getParameter( "login", "" ).trim(), getParameter( "pswd", "" ) ) );
    }

    /** Answers the login found. */
    protected void enter( Login login )
    {
        Element element = createElement( rootNode, "login" );
        element.setAttribute( "id", String.valueOf( login.getId() ) );
        element.setAttribute( "cid", String.valueOf( login.getCid() ) );
        element.setAttribute( "login", String.valueOf( login.getLogin() ) );
    }

    private Login findLogin( String name, String pswd ) throws SQLException, BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM user_login_" + mid + " WHERE login=? OR id IN (SELECT login_id FROM user_alias_" + mid + " WHERE login_alias=?)" ) )
        {
            ps.setLong( 1, Utils.parseLong( name, -1 ) );
            ps.setString( 2, name );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Login login = getLoginManager().getLoginFromResultSet( rs );
                if( pswd.equals( login.getPswd() ) )
                    return login;
            }
        }
        throw new BGMessageException( "Неверный логин или пароль" );
    }
}
