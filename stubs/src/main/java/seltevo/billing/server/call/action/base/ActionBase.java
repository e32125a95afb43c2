// Stand-in for the billing host: the base of the call modules' actions (admin, web cabinet and public pages).
package seltevo.billing.server.call.action.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import seltevo.billing.server.call.Module;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.call.bean.VoiceUtils;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.call.server.event.LoginUpdateEvent;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public abstract class ActionBase
{
    protected Logger log = Logger.getLogger( getClass() );
    protected Module moduleObject;
    protected int mid;
    protected int cid;
    protected int userID;
    protected Connection con;
    protected Setup setup;
    protected ModuleSetup moduleSetup;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected HttpSession session;
    protected Element rootNode;

    /** The host hands the action its request before doAction. */
    public void init( Module moduleObject, int mid, int cid, int userID, Connection con, HttpServletRequest request,
                      HttpServletResponse response, Element rootNode )
    {
        this.moduleObject = moduleObject;
        this.mid = mid;
        this.cid = cid;
        this.userID = userID;
        this.con = con;
        this.setup = Setup.getSetup();
        this.moduleSetup = setup.getModuleSetup( mid );
        this.request = request;
        this.response = response;
        this.session = request.getSession( false );
        this.rootNode = rootNode;
    }

    public abstract void doAction() throws SQLException, BGException;

    public String getParameter( String name )
    {
        return request.getParameter( name );
    }

    public String getParameter( String name, String def )
    {
        String value = request.getParameter( name );
        return value == null ? def : value;
    }

    public int getIntParameter( String name, int def )
    {
        return Utils.parseInt( request.getParameter( name ), def );
    }

    public long getLongParameter( String name, long def )
    {
        return Utils.parseLong( request.getParameter( name ), def );
    }

    public boolean getBooleanParameter( String name )
    {
        String value = request.getParameter( name );
        return "1".equals( value ) || "true".equalsIgnoreCase( value );
    }

    /** A date as dd.MM.yyyy, null when absent or not a date. */
    public Date getDateParameter( String name )
    {
        return TimeUtils.parseDate( request.getParameter( name ), TimeUtils.DATE_FORMAT );
    }

    public Element createElement( Element parent, String name )
    {
        return XMLUtils.createElement( parent, name );
    }

    /** &lt;list&gt; with an &lt;item id title&gt; for each item. */
    public void buildList( Element parent, List<? extends ListItem> items )
    {
        Element list = createElement( parent, "list" );
        for( ListItem item : items )
        {
            Element element = createElement( list, "item" );
            element.setAttribute( "id", String.valueOf( item.getId() ) );
            element.setAttribute( "title", item.getTitle() );
        }
    }

    /** A &lt;row&gt; with the text of each line. */
    public void stringToLines( Element parent, String text )
    {
        if( text == null )
            return;
        for( String line : text.split( "\r?\n" ) )
            createElement( parent, "row" ).setTextContent( line );
    }

    /** The page asked for by pageIndex (from 1) and pageSize (25 when not given). */
    public Page getPage()
    {
        return new Page( getIntParameter( "pageIndex", 1 ), getIntParameter( "pageSize", 25 ) );
    }

    public void setPageAttribute( Element element, Page page )
    {
        element.setAttribute( "pageIndex", String.valueOf( page.getPageIndex() ) );
        element.setAttribute( "pageSize", String.valueOf( page.getPageSize() ) );
        element.setAttribute( "pageCount", String.valueOf( page.getPageCount() ) );
        element.setAttribute( "recordCount", String.valueOf( page.getRecordCount() ) );
    }

    public LoginManager getLoginManager()
    {
        return moduleObject.newLoginManager( con, mid );
    }

    /** The module's report utils: the class named like its login manager with ReportUtils for LoginManager. */
    protected ReportUtils getReportUtils()
    {
        String name = getLoginManager().getClass().getName().replace( "LoginManager", "ReportUtils" );
        try
        {
            return (ReportUtils)Class.forName( name ).getConstructor( Connection.class, int.class, Preferences.class ).newInstance( con, mid, moduleSetup );
        }
        catch( ReflectiveOperationException e )
        {
            return new ReportUtils( con, mid, moduleSetup );
        }
    }

    /** The rows and totals of the logins' sessions in the period asked for, through the module's report utils. */
    protected void addSessions( List<Integer> lids, String filter, Element data ) throws SQLException
    {
        Period period = getPeriod();
        ReportUtils reportUtils = getReportUtils();
        try( PreparedStatement ps = reportUtils.selectSomethingFromSessions( lids, period, "*", filter, "session_start", null, null ) )
        {
            if( ps != null )
                reportUtils.addSessions( ps.executeQuery(), data );
        }
        reportUtils.addSums( data, lids, period, filter );
    }

    /** The period asked for by date1 and date2, this month when date1 is not given. */
    protected Period getPeriod()
    {
        Date date1 = getDateParameter( "date1" );
        if( date1 == null )
            return new Period( TimeUtils.getStartMonth( new GregorianCalendar() ).getTime(), null );
        return new Period( date1, getDateParameter( "date2" ) );
    }

    /** The module's VoiceUtils: the class of that name in the bean package of its first server package that has one. */
    public VoiceUtils getVoiceUtils()
    {
        for( String pkg : moduleObject.getServerPackages() )
        {
            try
            {
                VoiceUtils result = (VoiceUtils)Class.forName( pkg + ".bean.VoiceUtils" ).getDeclaredConstructor().newInstance();
                result.init( con, mid );
                return result;
            }
            catch( ReflectiveOperationException e )
            {
            }
        }
        throw new IllegalStateException( "VoiceUtils" );
    }

    /**
     * Saves a login (a new one when its id is 0) with its password (login_pswd, or a generated one
     * when set_pswd=1) and its aliases (alias, space separated), then announces it.
     */
    protected void updateLogin( Login login, LoginManager manager ) throws SQLException, BGException
    {
        String alias = getParameter( "alias" );
        Set<String> aliases = null;
        if( alias != null )
        {
            aliases = new LinkedHashSet<>( Arrays.asList( alias.trim().split( "\\s+" ) ) );
            aliases.remove( "" );
            String error = manager.checkAliases( login, aliases );
            if( error != null )
                throw new BGMessageException( error );
        }
        if( login.getId() <= 0 )
            login = manager.addLogin( login, moduleSetup );
        else
            manager.updateLogin( login );

        String pswd = "1".equals( getParameter( "set_pswd" ) ) ? PswdGen.generatePasswordRTU( moduleSetup ) : getParameter( "login_pswd" );
        if( pswd != null )
            manager.updatePassword( login.getId(), pswd, userID );
        if( aliases != null )
            manager.updateAliases( login.getId(), aliases );
        rootNode.setAttribute( "lid", String.valueOf( login.getId() ) );
        EventProcessor.getInstance().request( new LoginUpdateEvent( userID, mid, login ) );
    }

    /** null when the two passwords are equal and not empty, otherwise the message. */
    protected String checkPassword( Setup setup, String pswd1, String pswd2 )
    {
        if( Utils.isBlankString( pswd1 ) )
            return "Введите пароль.";
        return pswd1.equals( pswd2 ) ? null : "Пароли не совпадают.";
    }

    /** Sessions of the call direction asked for by "type" (1 outgoing, 2 incoming), all when not given. */
    protected String getVoice_VoipFilter()
    {
        int type = getIntParameter( "type", 0 );
        return type > 0 ? "type=" + type : "";
    }

    /** The same filter; the page gets the chosen direction. */
    protected String getVoice_VoipFilter( Element sessions )
    {
        sessions.setAttribute( "type", String.valueOf( getIntParameter( "type", 0 ) ) );
        return getVoice_VoipFilter();
    }

    /** Fills the answer of a page; setDataForXslt builds the XML the page's XSL shows. */
    protected void setData() throws BGException
    {
        setDataForXslt();
        setDataToRequest();
    }

    protected void setDataForXslt() throws BGException
    {
    }

    protected void setDataToRequest()
    {
    }
}
