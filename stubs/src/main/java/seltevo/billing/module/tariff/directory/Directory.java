// Stand-in for the billing host: a module's directory (items with id and title), shown as a panel.
package seltevo.billing.module.tariff.directory;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;

public abstract class Directory extends BGPanel
{
    public void init( int moduleId )
    {
        init( module, moduleId, -1 );
    }

    /** The directory's items as a list element (item id, title); null when the server refuses. */
    public abstract Element getList();
}
