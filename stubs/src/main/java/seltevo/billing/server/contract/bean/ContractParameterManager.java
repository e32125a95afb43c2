// Stand-in for the billing host: contract parameters (text, email and flag types).
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ContractParameterManager
{
    private final Connection con;

    public ContractParameterManager( Connection con )
    {
        this.con = con;
    }

    public void updateTextParam( int cid, int pid, String value, int userId ) throws SQLException
    {
        update( "contract_parameter_type_1", "val", cid, pid, value );
    }

    public void updateEmailParam( int cid, int pid, ContractEmailParamValue value, int userId ) throws SQLException
    {
        update( "contract_parameter_type_3", "email", cid, pid, value.getEmail() );
    }

    public void updateFlagParam( int cid, int pid, boolean value, int userId ) throws SQLException
    {
        update( "contract_parameter_type_5", "val", cid, pid, value ? 1 : 0 );
    }

    private void update( String table, String column, int cid, int pid, Object value ) throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO " + table + " (cid, pid, " + column + ") VALUES (?, ?, ?)" ) )
        {
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            ps.setObject( 3, value );
            ps.executeUpdate();
        }
    }
}
