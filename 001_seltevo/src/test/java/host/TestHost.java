package host;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * The host stand-in for tests: a fresh test database (test.db.url), the schemas, the launcher's
 * server on a free port, and calls to its endpoints.
 */
public class TestHost
{
    /**
     * An empty sql_mode turns off strict mode, so tests can insert rows that leave out columns
     * with no default.
     */
    public static final String DB = System.getProperty( "test.db.url", "jdbc:mariadb://localhost:3306/voiceip_test?user=root&sessionVariables=sql_mode=''" );
    private static Server server;
    /**
     * One shared client with a cookie store, so all executer calls run in the same server session.
     */
    private static HttpClient client = newClient();

    public static synchronized void start() throws Exception
    {
        // Each test class calls start; only the first call recreates the database, so later
        // classes share its data.
        if( server != null )
            return;
        // For ".../voiceip_test?user=root&..." base is ".../?user=root&..." and name is
        // "voiceip_test". Connecting to the server without a database lets it be dropped.
        String base = DB.replaceAll( "/[^/?]+(\\?|$)", "/$1" );
        String name = DB.replaceAll( ".*/([^/?]+)(\\?.*)?$", "$1" );
        try( Connection con = DriverManager.getConnection( base ); Statement st = con.createStatement() )
        {
            // The name goes into the SQL unquoted, so it must be a plain identifier.
            st.execute( "DROP DATABASE IF EXISTS " + name );
            st.execute( "CREATE DATABASE " + name + " CHARACTER SET utf8mb4" );
        }
        // Set before the launcher is configured, so what it starts sees the test database.
        System.setProperty( "db.url", DB );
        Launcher.configure( "stubs/host.conf" );
        // Port 0 lets the system pick a free port; url() asks the launcher for the real one.
        server = Launcher.startServer( 0 );
    }

    /** The address of the launcher's server. */
    public static String url()
    {
        return "http://localhost:" + Launcher.getPort( server );
    }

    /** An attribute of the server's HTTP session of a client. */
    public static Object sessionAttribute( HttpClient client, String name ) throws Exception
    {
        // This needs a client with a CookieManager, as newClient builds; otherwise get() throws.
        for( java.net.HttpCookie cookie : ( (CookieManager)client.cookieHandler().get() ).getCookieStore().getCookies() )
        {
            if( "JSESSIONID".equals( cookie.getName() ) )
            {
                // The cookie value can carry a ".node" suffix; the session handler knows the id
                // without it.
                return ( (org.eclipse.jetty.servlet.ServletContextHandler)server.getHandler() ).getSessionHandler()
                    .getSession( cookie.getValue().replaceAll( "\\..*", "" ) ).getAttribute( name );
            }
        }
        // Null when the client has no session cookie yet.
        return null;
    }

    /** Sets the module setup text of module 1. */
    public static void moduleSetup( String text )
    {
        Setup.getSetup().setModuleSetup( 1, text );
    }

    public static HttpClient newClient()
    {
        return HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
    }

    /** GET of an endpoint (executer, web, pub) with name, value pairs; the answer as text. */
    public static String call( HttpClient client, String endpoint, String... params ) throws Exception
    {
        StringBuilder query = new StringBuilder();
        // Params alternate name, value; an odd count throws. Only values are URL-encoded.
        for( int i = 0; i < params.length; i += 2 )
            query.append( i > 0 ? "&" : "" ).append( params[i] ).append( '=' ).append( URLEncoder.encode( params[i + 1], StandardCharsets.UTF_8 ) );
        // Sent as a form-encoded POST body, not in the URL.
        HttpRequest request = HttpRequest.newBuilder( URI.create( url() + "/" + endpoint ) )
            .header( "Content-Type", "application/x-www-form-urlencoded" )
            .POST( HttpRequest.BodyPublishers.ofString( query.toString() ) ).build();
        return client.send( request, HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) ).body();
    }

    /** An admin executer call of module voiceip, mid 1 unless given; the answer as a document. */
    public static Document executer( String action, String... params ) throws Exception
    {
        // Six slots for the three fixed pairs appended after the caller's params.
        String[] all = new String[params.length + 6];
        System.arraycopy( params, 0, all, 0, params.length );
        System.arraycopy( new String[] { "module", "voiceip", "action", action, "mid", "1" }, 0, all, params.length, 6 );
        return parse( call( client, "executer", all ) );
    }

    public static Document parse( String xml )
    {
        return XMLUtils.parseDocument( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    public static String xpath( Document doc, String path ) throws Exception
    {
        return javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate( path, doc );
    }

    public static Connection con() throws Exception
    {
        return DriverManager.getConnection( DB );
    }

    /** Runs an insert or update with parameters; the generated id of an insert. */
    public static int sql( String query, Object... params ) throws Exception
    {
        // Generated keys are asked for every query; updates and tables without an auto id give 0.
        try( Connection con = con(); PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            for( int i = 0; i < params.length; i++ )
                ps.setObject( i + 1, params[i] );
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    /**
     * Writes a session row into its month table (made by the module when missing): start as
     * yyyy-MM-dd HH:mm:ss, type 1 outgoing or 2 incoming; the id of the row.
     */
    public static int session( String start, int lid, int cid, int sid, int type, int seconds, String to, String cost, int operId, String operCost )
        throws Exception
    {
        seltevo.billing.server.voiceip.bean.VoiceIpSession session = new seltevo.billing.server.voiceip.bean.VoiceIpSession();
        session.setMid( 1 );
        session.setStartTime( ru.seltevo.common.TimeUtils.convertTimestampToCalendar( java.sql.Timestamp.valueOf( start ) ) );
        try( Connection con = con() )
        {
            // The month's table must exist before the insert.
            session.checkAndCreateTables( con, Setup.getSetup() );
        }
        // The table follows the start month: "2025-04-05 10:00:00" gives log_session_1_202504.
        // Rounded time equals the real time and fake_cost equals the cost.
        return sql( "INSERT INTO log_session_1_" + start.substring( 0, 4 ) + start.substring( 5, 7 ) + " (type, nas_id, lid, cid, session_start, session_time, "
            + "round_session_time, from_number, to_number, dest_code, zone, min_cost, session_cost, oper_id, oper_session_cost, sid, h323_id, dc, lr, fake_cost) "
            + "VALUES (?, 1, ?, ?, ?, ?, ?, '100', ?, 0, 0, 0, ?, ?, ?, ?, 'h', '10', 0, ?)",
            type, lid, cid, start, seconds, seconds, to, cost, operId, operCost, sid, cost );
    }

    /** The first column of the first row of a query, as text; null when no row. */
    public static String value( String query, Object... params ) throws Exception
    {
        try( Connection con = con(); PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
                ps.setObject( i + 1, params[i] );
            ResultSet rs = ps.executeQuery();
            // getString returns the database's text, so decimals come back padded, e.g. "3.75000".
            return rs.next() ? rs.getString( 1 ) : null;
        }
    }
}
