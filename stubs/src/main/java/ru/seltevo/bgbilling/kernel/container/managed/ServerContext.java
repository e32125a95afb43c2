// Stand-in for the billing host: a unit of work over one connection; events wait for the commit.
package ru.seltevo.bgbilling.kernel.container.managed;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

public class ServerContext
{
    private final Connection con;
    private final List<Event> afterCommit = new ArrayList<>();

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
