// Stand-in for the billing host: a request that runs through a tariff tree and collects its answers.
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TariffRequest
{
    private final Map<String, Object> requestParams = new HashMap<>();
    private final Map<String, Object> responseParams = new HashMap<>();
    private final List<String> errors = new ArrayList<>();
    private boolean accepted;
    private int relevance = -1;

    public Object getRequestParam( String name )
    {
        return requestParams.get( name );
    }

    public void setRequestParam( String name, Object value )
    {
        requestParams.put( name, value );
    }

    public Object getResponseParam( String name )
    {
        return responseParams.get( name );
    }

    public void setResponseParam( String name, Object value )
    {
        responseParams.put( name, value );
    }

    /** Whether a node of the tree took the request and answered it. */
    public boolean wasAccepted()
    {
        return accepted;
    }

    public void setAccepted( boolean accepted )
    {
        this.accepted = accepted;
    }

    /** The length of the number prefix that the answer was found by, -1 when none. */
    public int getRelevance()
    {
        return relevance;
    }

    public void setRelevance( int relevance )
    {
        this.relevance = relevance;
    }

    public void addError( String error )
    {
        errors.add( error );
    }

    public List<String> getErrors()
    {
        return errors;
    }

    @Override
    public String toString()
    {
        return "TariffRequest " + requestParams.keySet() + " -> " + responseParams + ( errors.isEmpty() ? "" : " errors " + errors );
    }
}
