// Stand-in for the billing host: base panel of the desktop client, bound to a module and a contract.
package ru.seltevo.bgbilling.client.common;

import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.w3c.dom.Document;

import seltevo.billing.module.common.Request;

public class BGPanel extends JPanel
{
    protected String module;
    protected String id;
    private int moduleId = -1;
    private int contractId = -1;

    /** The host binds a panel to its module and contract before showing it. */
    public void init( String module, int moduleId, int contractId )
    {
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = contractId;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getContractId()
    {
        return contractId;
    }

    /** Loads the panel's data; the host calls it when it shows the panel. */
    public void setData()
    {
    }

    /** Sends the request to the server and returns its answer. */
    public Document getDocument( Request request )
    {
        return Request.transport.apply( request );
    }

    /** A request of an action of the panel's module. */
    protected Request request( String action )
    {
        Request request = new Request();
        request.setModule( module );
        request.setAction( action );
        request.setModuleId( moduleId );
        return request;
    }

    /** A request of an editing action of the panel's module; what: List, Update or Delete. */
    protected Request request( String action, String what )
    {
        Request request = request( action );
        request.setAttribute( "do", what );
        return request;
    }

    /** A row of buttons, each handing its name to the command. */
    protected JPanel buttons( Consumer<String> command, String... names )
    {
        JPanel result = new JPanel();
        for( String name : names )
        {
            JButton button = new JButton( name );
            button.addActionListener( e -> command.accept( name ) );
            result.add( button );
        }
        return result;
    }
}
