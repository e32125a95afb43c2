// Stand-in for the billing host: the call module, the base of the voice modules.
package seltevo.billing.server.call;

import java.sql.Connection;

import seltevo.billing.server.call.bean.LoginManager;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.Event;

public class Module
{
    /** The packages whose action, action.web and action.pub subpackages hold the module's actions, in lookup order. */
    public String[] getServerPackages()
    {
        return new String[] { "seltevo.billing.server.call" };
    }

    protected LoginManager getLoginManager( Connection con, int mid )
    {
        return new LoginManager( con, mid );
    }

    /** The module's login manager, as the host asks for it. */
    public LoginManager newLoginManager( Connection con, int mid )
    {
        return getLoginManager( con, mid );
    }

    /** Events of the host addressed to the module; the call module has none of its own. */
    public void moduleAction( ServerContext ctx, int mid, Event event ) throws Exception
    {
    }
}
