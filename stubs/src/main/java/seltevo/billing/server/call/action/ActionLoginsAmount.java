// Stand-in for the billing host: the totals of a contract's logins in a period.
package seltevo.billing.server.call.action;

import java.sql.SQLException;

import seltevo.billing.server.call.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionLoginsAmount extends ActionBase
{
    protected String getFilter()
    {
        return "";
    }

    @Override
    public void doAction() throws SQLException, BGException
    {
        if( cid <= 0 )
            throw new BGIllegalArgumentException();
        getReportUtils().addLoginsAmounts( getPeriod(), cid, createElement( createElement( rootNode, "table" ), "data" ), getParameter( "module" ), getFilter() );
    }
}
