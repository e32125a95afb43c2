// Stand-in for the billing host: the web cabinet's totals per login of the contract in a period.
package seltevo.billing.server.call.action.web;

import java.sql.SQLException;

import seltevo.billing.server.call.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;

public class ActionShowLoginsBalance extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        getReportUtils().addLoginsAmounts( getPeriod(), cid, createElement( rootNode, "logins" ), getParameter( "module" ), "" );
    }
}
