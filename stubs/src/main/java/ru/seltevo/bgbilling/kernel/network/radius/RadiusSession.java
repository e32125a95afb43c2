// Stand-in for the billing host: one user's RADIUS authentication, with the module's parameters.
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

public class RadiusSession<N extends Nas<?, ?, ?>, P>
{
    /** The State attribute of a request that goes on an earlier exchange. */
    public static class State
    {
        public final byte[] state;

        public State( byte[] state )
        {
            this.state = state;
        }
    }

    public final String userName;
    public final P sessionParams;
    /** The login found for the session, once found. */
    protected Login login;

    public RadiusSession( byte[] state, String userName, RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams )
    {
        this.userName = userName;
        this.sessionParams = sessionParams;
    }

    /** PAP: the request's User-Password, given plainly, is the login's password. */
    public boolean checkPassword( Nas<?, ?, ?> nas, RadiusAttributeSet request, RadiusAttributeSet response, String openPassw,
                                  byte[] secret, byte[] authenticator )
    {
        return openPassw != null && openPassw.equals( request.getStringAttribute( -1, 2, null ) );
    }
}
