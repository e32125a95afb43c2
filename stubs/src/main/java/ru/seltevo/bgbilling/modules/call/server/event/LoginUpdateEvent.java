// Stand-in for the billing host: a login of a call module was added or changed.
package ru.seltevo.bgbilling.modules.call.server.event;

import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.kernel.event.Event;

public class LoginUpdateEvent extends Event
{
    private final int userId;
    private final int mid;
    private final Login login;

    public LoginUpdateEvent( int userId, int mid, Login login )
    {
        this.userId = userId;
        this.mid = mid;
        this.login = login;
    }

    public int getUserId()
    {
        return userId;
    }

    public int getModuleId()
    {
        return mid;
    }

    public Login getLogin()
    {
        return login;
    }
}
