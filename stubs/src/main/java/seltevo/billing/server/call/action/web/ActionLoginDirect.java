// Stand-in for the billing host: enters the web cabinet with a login (or alias) and its password.
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.bean.Login;

public class ActionLoginDirect extends seltevo.billing.server.call.action.ActionLoginDirect
{
    /** As the admin action; then the cabinet's session keeps the login's contract. */
    @Override
    protected void enter( Login login )
    {
        super.enter( login );
        request.getSession( true ).setAttribute( "cid", login.getCid() );
    }
}
