// Stand-in for the billing host: a unit of work over one connection; events wait for the commit.
// The launcher begins one for each request, whose commit is the request's own.
package ru.seltevo.bgbilling.kernel.container.managed;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

public class ServerContext
{
    private static final ThreadLocal<ServerContext> REQUEST = new ThreadLocal<>();

    private final Connection con;
    private final List<Event> afterCommit = new ArrayList<>();

    /** Begins the unit of work of the request that this thread runs over the connection. */
    public static ServerContext begin( Connection con )
    {
        ServerContext ctx = new ServerContext( con );
        REQUEST.set( ctx );
        return ctx;
    }

    /** Ends the request's unit of work; events that no commit sent are dropped. */
    public static void end()
    {
        REQUEST.remove();
    }

    /** The unit of work of the request that this thread runs over the connection, or null. */
    public static ServerContext ofRequest( Connection con )
    {
        ServerContext ctx = REQUEST.get();
        return ctx != null && ctx.con == con ? ctx : null;
    }

    public ServerContext( Connection con )
    {
        this.con = con;
    }

    public Connection getConnection()
    {
        return con;
    }

    public void publishAfterCommit( Event event )
    {
        afterCommit.add( event );
    }

    public void commit() throws SQLException
    {
        if( !con.getAutoCommit() )
            con.commit();
        for( Event event : afterCommit )
            EventProcessor.getInstance().request( event );
        afterCommit.clear();
    }
}
