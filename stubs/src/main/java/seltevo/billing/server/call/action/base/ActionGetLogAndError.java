// Stand-in for the billing host: the monitor of today's sessions with their contracts, newest first.
package seltevo.billing.server.call.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public abstract class ActionGetLogAndError extends ActionBase
{
    /** One row per session of rs (the month table as t1, contract as t2). */
    protected abstract void addData( ResultSet rs, Element parent ) throws SQLException;

    @Override
    public void doAction() throws SQLException, BGException
    {
        Date today = new Date();
        Element data = createElement( createElement( rootNode, "table" ), "data" );
        String table = ServerUtils.getModuleMonthTableName( "log_session", today, mid );
        if( !ServerUtils.tableExists( con, table ) )
            return;
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " AS t1 LEFT JOIN contract AS t2 ON t2.id=t1.cid"
            + " WHERE DATE(t1.session_start)=? ORDER BY t1.session_start DESC, t1.id DESC" ) )
        {
            ps.setDate( 1, TimeUtils.convertDateToSqlDate( today ) );
            addData( ps.executeQuery(), data );
        }
    }
}
