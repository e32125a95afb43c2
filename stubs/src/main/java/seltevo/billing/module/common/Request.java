// Stand-in for the billing host: a request of the desktop client to the server's executer.
package seltevo.billing.module.common;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class Request
{
    public static String server = "http://localhost:8080";
    /** Sends a request and returns the answer document; a test may put its own here. */
    public static Function<Request, Document> transport = Request::post;

    private final Map<String, String> parameters = new LinkedHashMap<>();

    public void setModule( String module )
    {
        setAttribute( "module", module );
    }

    public void setAction( String action )
    {
        setAttribute( "action", action );
    }

    public void setModuleId( int moduleId )
    {
        setAttribute( "mid", moduleId );
    }

    public void setContractId( int contractId )
    {
        setAttribute( "cid", contractId );
    }

    public void setAttribute( String name, String value )
    {
        parameters.put( name, value );
    }

    public void setAttribute( String name, int value )
    {
        setAttribute( name, String.valueOf( value ) );
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    /** POSTs the parameters form-encoded to SERVER/executer; a failure gives a status="error" answer. */
    private static Document post( Request request )
    {
        StringBuilder body = new StringBuilder();
        for( Map.Entry<String, String> e : request.parameters.entrySet() )
        {
            if( e.getValue() != null )
                body.append( body.length() > 0 ? "&" : "" ).append( URLEncoder.encode( e.getKey(), UTF_8 ) )
                    .append( '=' ).append( URLEncoder.encode( e.getValue(), UTF_8 ) );
        }
        try
        {
            HttpURLConnection con = (HttpURLConnection)URI.create( server + "/executer" ).toURL().openConnection();
            con.setDoOutput( true );
            con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
            try( OutputStream out = con.getOutputStream() )
            {
                out.write( body.toString().getBytes( UTF_8 ) );
            }
            try( InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream() )
            {
                return XMLUtils.parseDocument( in );
            }
        }
        catch( Exception e )
        {
            Document doc = XMLUtils.newDocument();
            Element root = doc.createElement( "data" );
            root.setAttribute( "status", "error" );
            root.setTextContent( String.valueOf( e ) );
            doc.appendChild( root );
            return doc;
        }
    }
}
