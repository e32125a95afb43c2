// Stand-in for the billing host: the RADIUS log rows of a login in a period.
package seltevo.billing.server.call.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

public class ActionLoginConnectLog extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Period period = getPeriod();
        Calendar to = TimeUtils.convertDateToCalendar( period.getDateTo() != null ? period.getDateTo() : new java.util.Date() );
        to.add( Calendar.DAY_OF_MONTH, 1 );
        Element data = createElement( createElement( rootNode, "table" ), "data" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, dt, nas_id, code, error, request FROM radius_log_" + mid
            + " WHERE lid=? AND dt>=? AND dt<? ORDER BY dt, id" ) )
        {
            ps.setInt( 1, getIntParameter( "lid", -1 ) );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( period.getDateFrom() ) );
            ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( to ) );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Element row = createElement( data, "row" );
                row.setAttribute( "id", rs.getString( 1 ) );
                row.setAttribute( "dt", TimeUtils.formatFullDate( rs.getTimestamp( 2 ) ) );
                row.setAttribute( "nas_id", rs.getString( 3 ) );
                row.setAttribute( "code", rs.getString( 4 ) );
                row.setAttribute( "error", rs.getString( 5 ) );
                row.setAttribute( "request", rs.getString( 6 ) );
            }
        }
    }
}
