// Stand-in for the billing host: a contract pattern; its data is the XML that the modules' pattern items write.
package seltevo.billing.server.contract.bean;

import org.w3c.dom.Document;

public class ContractPattern
{
    private final int id;
    private final String title;
    private final Document data;

    public ContractPattern( int id, String title, Document data )
    {
        this.id = id;
        this.title = title;
        this.data = data;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public Document getData()
    {
        return data;
    }
}
