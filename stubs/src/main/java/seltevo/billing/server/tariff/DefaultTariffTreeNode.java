// Stand-in for the billing host: a node of a tariff tree; by default it passes requests to its children.
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.Preferences;

public class DefaultTariffTreeNode
{
    protected String data;
    protected int deep;
    protected int nodeId;
    protected final List<DefaultTariffTreeNode> children = new ArrayList<>();

    /** data: the node's "key=value" lines; deep: its level in the tree. */
    public void init( String data, int deep, int nodeId )
    {
        this.data = data;
        this.deep = deep;
        this.nodeId = nodeId;
    }

    public Map<String, String> getDataInHash()
    {
        return new Preferences( data, "\n" ).getAll();
    }

    public void addChild( DefaultTariffTreeNode child )
    {
        children.add( child );
    }

    public void processRequest( TariffRequest request )
    {
        processForChilds( request );
    }

    public void processForChilds( TariffRequest request )
    {
        for( DefaultTariffTreeNode child : children )
            child.processRequest( request );
    }
}
