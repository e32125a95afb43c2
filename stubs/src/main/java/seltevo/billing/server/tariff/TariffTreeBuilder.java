// Stand-in for the billing host: builds tariff trees from the host's tables.
package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TariffTreeBuilder
{
    private final Connection con;

    public TariffTreeBuilder( Connection con )
    {
        this.con = con;
    }

    /** The tree's version; it grows with every change of the tree. */
    public int getVersion( int treeId )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT version FROM tariff_tree WHERE id=?" ) )
        {
            ps.setInt( 1, treeId );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt( 1 ) : -1;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** The top nodes of the tree, each with its children, in position order. */
    public List<DefaultTariffTreeNode> build( int treeId )
    {
        Map<Integer, DefaultTariffTreeNode> nodes = new HashMap<>();
        Map<Integer, Integer> parents = new HashMap<>();
        List<Integer> order = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_id, type, data FROM tariff_tree_node WHERE tree_id=? ORDER BY pos, id" ) )
        {
            ps.setInt( 1, treeId );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                DefaultTariffTreeNode node = (DefaultTariffTreeNode)Class.forName( rs.getString( 3 ) ).getDeclaredConstructor().newInstance();
                nodes.put( rs.getInt( 1 ), node );
                parents.put( rs.getInt( 1 ), rs.getInt( 2 ) );
                order.add( rs.getInt( 1 ) );
                node.data = rs.getString( 4 );
            }
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
        List<DefaultTariffTreeNode> result = new ArrayList<>();
        for( Integer id : order )
        {
            DefaultTariffTreeNode parent = nodes.get( parents.get( id ) );
            if( parent != null )
                parent.addChild( nodes.get( id ) );
            else
                result.add( nodes.get( id ) );
        }
        for( Integer id : order )
            nodes.get( id ).init( nodes.get( id ).data, depth( id, parents, nodes ), id );
        return result;
    }

    private int depth( int id, Map<Integer, Integer> parents, Map<Integer, DefaultTariffTreeNode> nodes )
    {
        int result = 0;
        for( Integer p = parents.get( id ); nodes.containsKey( p ); p = parents.get( p ) )
            result++;
        return result;
    }
}
