// Stand-in for the billing host: the web cabinet's sessions of the contract's logins in a period.
package seltevo.billing.server.call.action.web;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.common.BGException;

public class ActionShowSessions extends ActionBase
{
    /** An SQL condition on the sessions; all of them by default. */
    protected String getFilter( Element sessions )
    {
        return "";
    }

    /** Parameters date1 and date2. */
    @Override
    public void doAction() throws SQLException, BGException
    {
        List<Integer> lids = new ArrayList<>();
        for( Login login : getLoginManager().getContractLogins( cid ) )
            lids.add( login.getId() );
        Element sessions = createElement( rootNode, "sessions" );
        if( lids.isEmpty() )
            return;
        addSessions( lids, getFilter( sessions ), sessions );
    }
}
