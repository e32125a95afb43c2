// Stand-in for the billing host: the launcher that does the host's part (server, radius, client, location, upload).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.call.Module;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.VoiceIpLocationFinder;
import seltevo.billing.server.voiceip.bean.VoiceIpLocationUploader;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class Launcher
{
    /** Reads the settings file: the host's setup, then after "[module]" the module's setup text; db.url may come from a system property. */
    public static void configure( String file ) throws Exception
    {
        String[] parts = new String( Files.readAllBytes( Paths.get( file ) ), StandardCharsets.UTF_8 ).split( "(?m)^\\[module\\]\\s*$", 2 );
        Setup setup = new Setup( parts[0] );
        int mid = setup.getInt( "mid", 1 );
        setup.setModuleSetup( mid, parts.length > 1 ? parts[1] : "" );
        Setup.setSetup( setup );
        DefaultServerSetup.dbUrl = System.getProperty( "db.url", setup.get( "db.url" ) );
        ModuleCache.getInstance().register( mid, (Module)Class.forName( setup.get( "module.class" ) ).getDeclaredConstructor().newInstance() );
        install();
    }

    /** Runs the module's and the host's schema; each table is made only when missing. */
    public static void install() throws SQLException, IOException
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            for( String resource : new String[] { "/voiceip_schema.sql", "/host_schema.sql" } )
            {
                try( InputStream in = Launcher.class.getResourceAsStream( resource ) )
                {
                    for( String query : new String( in.readAllBytes(), StandardCharsets.UTF_8 ).replaceAll( "(?m)^--.*$", "" ).split( ";" ) )
                    {
                        if( query.trim().length() > 0 )
                            st.execute( query );
                    }
                }
            }
        }
    }

    /** Serves the admin executer (/executer), the web cabinet (/web) and the public pages (/pub). */
    public static Server startServer( int port ) throws Exception
    {
        Server server = new Server( port );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.addServlet( new ServletHolder( new Executer( ".action" ) ), "/executer" );
        context.addServlet( new ServletHolder( new Executer( ".action.web" ) ), "/web" );
        context.addServlet( new ServletHolder( new Executer( ".action.pub" ) ), "/pub" );
        server.setHandler( context );
        server.start();
        return server;
    }

    public static int getPort( Server server )
    {
        return ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
    }

    public static void main( String[] args ) throws Exception
    {
        // the desktop client only talks to a running server
        if( args.length > 0 && "client".equals( args[0] ) )
        {
            ClientLauncher.main( java.util.Arrays.copyOfRange( args, 1, args.length ) );
            return;
        }
        configure( System.getProperty( "host.conf", "stubs/host.conf" ) );
        Setup setup = Setup.getSetup();
        int mid = setup.getInt( "mid", 1 );
        switch( args.length > 0 ? args[0] : "" )
        {
            case "server":
                startServer( setup.getInt( "http.port", 8080 ) ).join();
                break;
            case "radius":
                RadiusLauncher.main( java.util.Arrays.copyOfRange( args, 1, args.length ) );
                break;
            case "location":
                System.out.println( new VoiceIpLocationFinder( mid ).findAddressByNumber( args[1] ) );
                break;
            case "upload":
                new VoiceIpLocationUploader( mid ).getRowList().forEach( System.out::println );
                break;
            default:
                System.err.println( "usage: server | radius FILE | client SCREEN [cid] | location NUMBER | upload" );
        }
    }

    /** Runs the module's action named by the request; the answer is its XML document, or HTML by its XSL. */
    static class Executer extends HttpServlet
    {
        private final String subPackage;

        Executer( String subPackage )
        {
            this.subPackage = subPackage;
        }

        @Override
        protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            doGet( req, resp );
        }

        @Override
        protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            req.setCharacterEncoding( "UTF-8" );
            int mid = Utils.parseInt( req.getParameter( "mid" ), 0 );
            Module module = ModuleCache.getInstance().getModules().getOrDefault( mid,
                ModuleCache.getInstance().getModules().values().iterator().next() );
            int cid = Utils.parseInt( req.getParameter( "cid" ), 0 );
            if( !".action".equals( subPackage ) )
                cid = req.getSession( false ) != null && req.getSession().getAttribute( "cid" ) != null ? (Integer)req.getSession().getAttribute( "cid" ) : 0;

            Document doc = XMLUtils.newDocument();
            Element root = doc.createElement( "data" );
            doc.appendChild( root );
            Answer answer = new Answer( resp );
            req.setAttribute( "response", answer );
            try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
            {
                con.setAutoCommit( false );
                ServerContext ctx = ServerContext.begin( con );
                try
                {
                    ActionBase action = find( module, req.getParameter( "action" ) );
                    action.init( module, mid, cid, 0, con, req, answer, root );
                    action.doAction();
                    ctx.commit();
                    root.setAttribute( "status", "ok" );
                }
                catch( Exception e )
                {
                    con.rollback();
                    root.setAttribute( "status", e instanceof BGMessageException ? "message" : "error" );
                    root.appendChild( doc.createTextNode( e.getMessage() != null ? e.getMessage() : e.toString() ) );
                    if( !( e instanceof BGException ) )
                        e.printStackTrace();
                }
                finally
                {
                    ServerContext.end();
                }
            }
            catch( SQLException e )
            {
                throw new IOException( e );
            }
            if( answer.written )
                return;
            write( doc, root, resp );
        }

        private ActionBase find( Module module, String action ) throws ReflectiveOperationException
        {
            for( String pkg : module.getServerPackages() )
            {
                try
                {
                    return (ActionBase)Class.forName( pkg + subPackage + ".Action" + action ).getDeclaredConstructor().newInstance();
                }
                catch( ClassNotFoundException e )
                {
                }
            }
            throw new ClassNotFoundException( "Action " + action );
        }

        private void write( Document doc, Element root, HttpServletResponse resp ) throws IOException
        {
            try
            {
                String xslt = root.getAttribute( "xslt" );
                InputStream xsl = xslt.isEmpty() ? null : Launcher.class.getResourceAsStream( "/" + xslt );
                Transformer transformer = xsl == null ? TransformerFactory.newInstance().newTransformer()
                    : TransformerFactory.newInstance().newTransformer( new StreamSource( xsl ) );
                StringWriter out = new StringWriter();
                transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
                String method = transformer.getOutputProperty( "method" );
                resp.setContentType( ( xsl == null || "xml".equals( method ) ? "text/xml" : "html".equals( method ) ? "text/html" : "text/plain" ) + "; charset=UTF-8" );
                resp.getOutputStream().write( out.toString().getBytes( StandardCharsets.UTF_8 ) );
            }
            catch( Exception e )
            {
                throw new IOException( e );
            }
        }
    }

    /** The response as the action sees it; it notes whether the action wrote the answer itself. */
    static class Answer extends HttpServletResponseWrapper
    {
        boolean written;

        Answer( HttpServletResponse response )
        {
            super( response );
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException
        {
            written = true;
            return super.getOutputStream();
        }

        @Override
        public PrintWriter getWriter() throws IOException
        {
            written = true;
            return super.getWriter();
        }
    }
}
