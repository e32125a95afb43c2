// Stand-in for the billing host: the module's NAS list (nas_config_<mid>).
package seltevo.billing.server.call.action;

import java.sql.SQLException;

public class ActionNAS extends ActionTableEditor
{
    @Override
    protected String[] getTable()
    {
        return new String[] { "nas_config_" + mid, "nas_id", "title", "address", "identifier", "vendor", "secret", "config" };
    }

    /** &lt;table&gt;&lt;data&gt;&lt;row id title address identifier vendor secret&gt;config&lt;/row&gt;… */
    @Override
    protected void list( String table ) throws SQLException
    {
        rows( createElement( createElement( rootNode, "table" ), "data" ), "row",
              "SELECT nas_id AS id, title, address, identifier, vendor, secret, config FROM " + table + " ORDER BY nas_id", true );
    }
}
