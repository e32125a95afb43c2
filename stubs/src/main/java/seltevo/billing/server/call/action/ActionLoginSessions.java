// Stand-in for the billing host: a login's sessions in a period (format html or csv through the module's XSL).
package seltevo.billing.server.call.action;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.ReportUtils;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.model.Period;

public class ActionLoginSessions extends ActionBase
{
    /** An SQL condition on the sessions; all of them by default. */
    protected String getFilter()
    {
        return "";
    }

    protected String getDefaultXslt()
    {
        return null;
    }

    protected String getDefaultXsltCsv()
    {
        return null;
    }

    /** Parameters lid, date1, date2 and format (html, csv, or the XML itself when absent). */
    @Override
    public void doAction() throws SQLException, BGException
    {
        Login login = getLoginManager().getLoginById( getIntParameter( "lid", -1 ) );
        if( login == null )
            throw new BGIllegalArgumentException();
        Period period = getPeriod();
        List<Integer> lids = Collections.singletonList( login.getId() );
        ReportUtils reportUtils = getReportUtils();
        Element data = createElement( createElement( rootNode, "table" ), "data" );
        try( PreparedStatement ps = reportUtils.selectSomethingFromSessions( lids, period, "*", getFilter(), "session_start", null, null ) )
        {
            if( ps != null )
                reportUtils.addSessions( ps.executeQuery(), data );
        }
        reportUtils.addSums( data, lids, period, getFilter() );
        String format = getParameter( "format", "" );
        if( "html".equals( format ) )
            rootNode.setAttribute( "xslt", getDefaultXslt() );
        else if( "csv".equals( format ) )
            rootNode.setAttribute( "xslt", getDefaultXsltCsv() );
    }
}
