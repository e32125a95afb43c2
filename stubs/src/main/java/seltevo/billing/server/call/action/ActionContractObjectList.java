// Stand-in for the billing host: the objects of the contract (cid) to bind a login to.
package seltevo.billing.server.call.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.call.action.base.ActionBase;

public class ActionContractObjectList extends ActionBase
{
    @Override
    public void doAction() throws SQLException
    {
        Element list = createElement( rootNode, "list" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM object WHERE cid=? ORDER BY id" ) )
        {
            ps.setInt( 1, cid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Element item = createElement( list, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
            }
        }
    }
}
