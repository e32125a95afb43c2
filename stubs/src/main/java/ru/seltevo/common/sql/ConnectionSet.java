// Stand-in for the billing host: the master and slave connections of one request.
package ru.seltevo.common.sql;

import java.sql.Connection;

public class ConnectionSet
{
    private final Connection connection;
    private final Connection slaveConnection;

    public ConnectionSet( Connection connection, Connection slaveConnection )
    {
        this.connection = connection;
        this.slaveConnection = slaveConnection;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public Connection getSlaveConnection()
    {
        return slaveConnection;
    }
}
