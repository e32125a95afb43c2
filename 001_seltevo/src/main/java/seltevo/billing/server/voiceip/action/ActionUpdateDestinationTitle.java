/*
 * Creates or renames a destination in the voiceip_dest table of module mid. The id "new" inserts a
 * row with only a title; any other id updates the title of that row. Missing parameters or a mid
 * below 1 make the action do nothing, without an error.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionUpdateDestinationTitle extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException 
    {
        String id = getParameter("id");
        int mid = getIntParameter("mid", -1);
        String title = getParameter("title");

        if( id != null && mid >= 1 && title != null ) {
            String query;
                // The insert gives no id, so the database supplies it.
                if( "new".equals( id ) ) {
                    query = "INSERT INTO voiceip_dest_"+mid+" ( title ) VALUES ( ? )";
                    try (PreparedStatement ps = con.prepareStatement( query )) {
                        ps.setString( 1, title );
                        ps.executeUpdate();
                    }
                } else {
                    query = "UPDATE voiceip_dest_"+mid+" SET title=? WHERE id=?";
                    try (PreparedStatement ps = con.prepareStatement( query )) {
                        ps.setString( 1, title );
                        // A non-numeric id is parsed to -1 and used as the WHERE value.
                        ps.setInt( 2, Utils.parseInt( id, -1 ) );
                        ps.executeUpdate();
                    }
                }
        }

    }
}
