// Stand-in for the billing host: a login's RADIUS attributes.
package seltevo.billing.server.call.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.call.action.base.ActionBase;

public abstract class ActionRadiusInfo extends ActionBase
{
    /** &lt;table&gt;&lt;data&gt; with a &lt;row id attribute value realm&gt; per attribute of the login. */
    protected void getAttributes( int mid, int lid ) throws SQLException
    {
        Element data = createElement( createElement( rootNode, "table" ), "data" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, attribute, value, realm FROM user_attr_" + mid + " WHERE lid=? ORDER BY id" ) )
        {
            ps.setInt( 1, lid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Element row = createElement( data, "row" );
                row.setAttribute( "id", rs.getString( 1 ) );
                row.setAttribute( "attribute", rs.getString( 2 ) );
                row.setAttribute( "value", rs.getString( 3 ) );
                row.setAttribute( "realm", rs.getString( 4 ) );
            }
        }
    }
}
