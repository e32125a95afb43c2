// Stand-in for the billing host: contract lookups.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContractUtils
{
    private final Connection con;

    public ContractUtils( Connection con )
    {
        this.con = con;
    }

    /** The ids of the contracts in any of the groups (a bit mask), comma separated; "0" for none. */
    public String getCids( long groups ) throws SQLException
    {
        List<String> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE (gr&?)>0 ORDER BY id" ) )
        {
            ps.setLong( 1, groups );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                result.add( rs.getString( 1 ) );
        }
        return result.isEmpty() ? "0" : String.join( ",", result );
    }

    /** The contract's title, with its comment in brackets when asked. */
    public String getContractTitle( int cid, boolean withComment ) throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT title, comment FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, cid );
            ResultSet rs = ps.executeQuery();
            if( !rs.next() )
                return "";
            return withComment ? rs.getString( 1 ) + " [" + rs.getString( 2 ) + "]" : rs.getString( 1 );
        }
    }
}
