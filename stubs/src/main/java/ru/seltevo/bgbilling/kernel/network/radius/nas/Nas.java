// Stand-in for the billing host: a NAS of a module's RADIUS server, from nas_config_<mid>.
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

public abstract class Nas<C extends NasConnection<?>, S extends DefaultServerSetup, P>
{
    protected final S setup;
    /** The NAS's open connections by the key the module gives them. */
    protected final ConcurrentMap<Object, C> connections;
    private final int id;
    final InetAddress address;
    final String identifier;
    private final int vendorCode;
    private final ParameterMap conf;

    /** The processor, the NAS it replaces, the secret, the script and the inspector are the host's own; the stand-in reads none. */
    public Nas( S setup, P processor, int id, Nas<C, S, P> oldNas, InetAddress nasIPAddress, String nasIdentifier, int vendorCode,
                ParameterMap conf, byte[] secret, ConcurrentMap<Object, C> connections, String script, NasConnectionInspector inspector )
    {
        this.setup = setup;
        this.id = id;
        this.address = nasIPAddress;
        this.identifier = nasIdentifier;
        this.vendorCode = vendorCode;
        this.conf = conf;
        this.connections = connections;
    }

    public int getId()
    {
        return id;
    }

    public int getVendorCode()
    {
        return vendorCode;
    }

    /** The NAS's config text. */
    public ParameterMap getConf()
    {
        return conf;
    }

    public Collection<C> connections()
    {
        return connections.values();
    }

    /** Keeps a new connection until its accounting Stop; the connection, or null when it can't be kept. */
    public abstract C setConnection( C nasCon, RadiusPacket request, Connection con, Connection conSlave );
}
