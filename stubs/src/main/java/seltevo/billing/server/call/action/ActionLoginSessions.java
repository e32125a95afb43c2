// Stand-in for the billing host: a login's sessions in a period (format html or csv through the module's XSL).
package seltevo.billing.server.call.action;

import java.sql.SQLException;
import java.util.Collections;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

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
        addSessions( Collections.singletonList( login.getId() ), getFilter(), createElement( createElement( rootNode, "table" ), "data" ) );
        String format = getParameter( "format", "" );
        if( "html".equals( format ) )
            rootNode.setAttribute( "xslt", getDefaultXslt() );
        else if( "csv".equals( format ) )
            rootNode.setAttribute( "xslt", getDefaultXsltCsv() );
    }
}
