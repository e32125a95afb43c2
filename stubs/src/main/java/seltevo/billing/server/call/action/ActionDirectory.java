// Stand-in for the billing host: a module directory (id, title) in the table <table>_<mid>.
package seltevo.billing.server.call.action;

import java.sql.SQLException;

public class ActionDirectory extends ActionTableEditor
{
    @Override
    protected String[] getTable()
    {
        return new String[] { getParameter( "table", "" ) + "_" + mid, "id", "title" };
    }

    /** &lt;list&gt;&lt;item id title/&gt;… */
    @Override
    protected void list( String table ) throws SQLException
    {
        rows( createElement( rootNode, "list" ), "item", "SELECT id, title FROM " + table + " ORDER BY title", false );
    }
}
