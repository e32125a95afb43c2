// Stand-in for the billing host: a module's root node of a tariff tree, titled with the module.
package seltevo.billing.module.tariff;

public interface ModuleRootTariffTreeNode
{
    public void setModuleTitle( String value );
}
