// Stand-in for the billing host: a tariff tree of a module, loaded from the host's tables.
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.List;

public class TariffModuleTree
{
    private final String module;
    private final int treeId;
    private final int mid;
    private int version = -1;
    private List<DefaultTariffTreeNode> nodes = new ArrayList<>();

    public TariffModuleTree( String module, int treeId, int mid )
    {
        this.module = module;
        this.treeId = treeId;
        this.mid = mid;
    }

    public int getTreeId()
    {
        return treeId;
    }

    public void load( TariffTreeBuilder builder )
    {
        version = builder.getVersion( treeId );
        nodes = builder.build( treeId );
    }

    /** Whether the tree has not changed since it was loaded. */
    public boolean isActual( TariffTreeBuilder builder )
    {
        return builder.getVersion( treeId ) == version;
    }

    public void processRequest( TariffRequest request )
    {
        for( DefaultTariffTreeNode node : nodes )
            node.processRequest( request );
    }
}
