// Stand-in for the billing host: the geographic codes of a voice module (number prefix to destination).
package seltevo.billing.server.call.action;

import java.sql.SQLException;

public class ActionGeographicCode extends ActionTableEditor
{
    @Override
    protected String[] getTable()
    {
        return new String[] { getParameter( "module", "" ) + "_geographic_code_" + mid, "id", "code", "dest_id" };
    }

    /** &lt;table&gt;&lt;data&gt;&lt;row id code dest_id dest/&gt;… with the destination's title. */
    @Override
    protected void list( String table ) throws SQLException
    {
        rows( createElement( createElement( rootNode, "table" ), "data" ), "row", "SELECT g.id, g.code, g.dest_id, d.title AS dest FROM " + table
            + " AS g LEFT JOIN " + getParameter( "module", "" ) + "_dest_" + mid + " AS d ON d.id=g.dest_id ORDER BY g.code", false );
    }
}
