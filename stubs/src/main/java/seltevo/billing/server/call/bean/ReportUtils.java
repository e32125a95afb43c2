// Stand-in for the billing host: session reports of a call module over its month tables.
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class ReportUtils
{
    protected Connection con;
    protected int mid;
    protected LoginManager loginManager;

    public ReportUtils( Connection con, int mid, Preferences moduleSetup )
    {
        this.con = con;
        this.mid = mid;
        this.loginManager = new LoginManager( con, mid );
    }

    /**
     * "SELECT what" over the sessions of the logins (all when none given) from the period's first
     * day to its last (today when open), through the month tables that exist, with the extra SQL
     * condition filter, in the order asked; null when no month table of the period exists. No
     * caller groups or pages, so groupBy and page are not used.
     */
    public PreparedStatement selectSomethingFromSessions( List<Integer> lids, Period period, String what, String filter,
                                                          String orderBy, String groupBy, Page page )
        throws SQLException
    {
        Calendar month = TimeUtils.getStartMonth( TimeUtils.convertDateToCalendar( period.getDateFrom() ) );
        Calendar last = TimeUtils.convertDateToCalendar( period.getDateTo() != null ? period.getDateTo() : new GregorianCalendar().getTime() );
        List<String> tables = new ArrayList<>();
        for( ; TimeUtils.monthsDelta( month, last ) >= 0; month.add( Calendar.MONTH, 1 ) )
        {
            String table = ServerUtils.getModuleMonthTableName( "log_session", month.getTime(), mid );
            if( ServerUtils.tableExists( con, table ) )
                tables.add( "SELECT * FROM " + table );
        }
        if( tables.isEmpty() )
            return null;

        StringBuilder query = new StringBuilder( "SELECT " ).append( what ).append( " FROM (" )
            .append( String.join( " UNION ALL ", tables ) ).append( ") AS s WHERE session_start>=? AND session_start<?" );
        if( !lids.isEmpty() )
            query.append( " AND lid IN (" ).append( lids.stream().map( String::valueOf ).collect( Collectors.joining( "," ) ) ).append( ")" );
        if( filter != null && filter.length() > 0 )
            query.append( " AND " ).append( filter );
        if( orderBy != null )
            query.append( " ORDER BY " ).append( orderBy );

        PreparedStatement ps = con.prepareStatement( query.toString() );
        ps.setDate( 1, TimeUtils.convertDateToSqlDate( period.getDateFrom() ) );
        last.add( Calendar.DAY_OF_MONTH, 1 );
        ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( last ) );
        return ps;
    }

    /** Rows of the sessions read; the module's report utils fill them. */
    public void addSessions( ResultSet rs, Element data )
    {
    }

    /** Totals of the logins' sessions on data; the module's report utils fill them. Returns the session count. */
    public int addSums( Element data, List<Integer> lids, Period period, String filter ) throws SQLException
    {
        return 0;
    }

    /** Rows per login of the contract and totals; the module's report utils fill them. */
    public void addLoginsAmounts( Period period, int cid, Element data, String module, String filter ) throws SQLException
    {
    }
}
