// Stand-in for the billing host: a connection (call) held by a NAS, with its session.
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class NasConnection<S>
{
    public enum Status
    {
        active, stopped
    }

    protected final DefaultServerSetup setup;
    private final S session;
    private volatile Status status = Status.active;

    public NasConnection( S session, DefaultServerSetup setup, NasList<?, ?> nasList, int nasId )
    {
        this.session = session;
        this.setup = setup;
    }

    public S getSession()
    {
        return session;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus( Status status )
    {
        this.status = status;
    }
}
