// Stand-in for the billing host: the call module's list of a contract's logins; the module lists them itself.
package seltevo.billing.server.call.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.w3c.dom.Element;

import seltevo.billing.server.call.action.base.ActionBase;

public abstract class ActionContractInfo extends ActionBase
{
    /** Puts each listed login's aliases ("a, b") into the attribute of its row. */
    protected void getAliases( int mid, StringBuilder ids, HashMap<Integer, Element> rows, String attribute ) throws SQLException
    {
        if( ids.length() == 0 )
            return;
        try( PreparedStatement ps = con.prepareStatement( "SELECT login_id, login_alias FROM user_alias_" + mid + " WHERE login_id IN (" + ids + ") ORDER BY login_alias" ) )
        {
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Element row = rows.get( rs.getInt( 1 ) );
                String value = row.getAttribute( attribute );
                row.setAttribute( attribute, value.isEmpty() ? rs.getString( 2 ) : value + ", " + rs.getString( 2 ) );
            }
        }
    }
}
