/*
 * Handles RADIUS authentication and accounting for a voice-over-IP billing module, on top of
 * AbstractRadiusProcessor. Each incoming packet is first tagged with a call direction, which comes
 * from the NAS settings and two vendor attributes. Authentication then finds a login and checks
 * its contract, tariff and service. It builds a realtime session that uses the processor-wide zone
 * caches, and for calls with a conference id it registers a NAS connection. On an accounting Stop,
 * the connection registered under that id is stopped; if there is none, a session is rebuilt from
 * the Stop packet alone and stopped at once. Per-login-type reply attributes are loaded once at
 * construction, and a "reload" action refreshes only the zone cache lifetime.
 */
package ru.seltevo.bgbilling.modules.voiceip.radius;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.call.bean.CardCallUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.processor.voiceip.VoiceIpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.tariff.voice.calc.ItemZoneCostCache;
import seltevo.billing.server.tariff.voice.calc.ItemZoneTrafficCache;
import seltevo.billing.server.voiceip.bean.LoginType;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;
import seltevo.billing.server.voiceip.bean.VoiceIpLogin;
import seltevo.billing.server.voiceip.bean.VoiceIpLoginManager;
import seltevo.billing.server.voiceip.bean.VoiceIpSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.network.radius.AbstractRadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.Digest5090RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.voiceip.radius.event.RadiusAuthenticationEvent;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public class VoiceIpRadiusProcessor
    extends AbstractRadiusProcessor<VoiceIpNasConnection, VoiceIpNas, VoiceIpRadiusSessionParams>
{
    private static final Logger logger = Logger.getLogger( VoiceIpRadiusProcessor.class );

    /**
     * Aliases of the packet options defined by VoiceIpNas. Setting and reading them under either
     * name touches the same per-packet slot, which carries call direction, login search mode,
     * service id and operator id between processing stages.
     */
    public static final RadiusPacket.RadiusPacketOption<Integer> CALL_TYPE = VoiceIpNas.CALL_TYPE;
    public static final RadiusPacket.RadiusPacketOption<Integer> FIND_MODE = VoiceIpNas.FIND_MODE;
    public static final RadiusPacket.RadiusPacketOption<Integer> SERVICE = VoiceIpNas.SERVICE;
    public static final RadiusPacket.RadiusPacketOption<Integer> OPERATOR = VoiceIpNas.OPERATOR;

    /**
     * The two values stored under CALL_TYPE. Any other value, or no value, is treated as an
     * unrecognised direction: getCallType maps it to -1, and accounting only logs such a Stop.
     */
    public static final int OUTGOING_CALL = 1;

    public static final int INCOMING_CALL = 2;

    private final RadiusSetup setup;

    /**
     * One cache instance serves every request and every login. Each authorization or accounting
     * call runs tryUpdate on it for the current login and hands this same object to the new
     * session.
     */
    private final ItemZoneTrafficCache itemZoneTrafficCache = new ItemZoneTrafficCache( logger );

    private final ItemZoneCostCache itemZoneCostCache = new ItemZoneCostCache( logger );

    /**
     * Maps a login type id to its name/value attribute pairs. It is filled once in init, and the
     * reload listener does not refresh it, so changed type attributes take effect only after a new
     * processor is built.
     */
    private Map<Integer, List<String[]>> loginTypeAttributes = null;

    /**
     * The module name passed to the base class is "voiceip". The anonymous NasList is the factory
     * the base class uses to turn each configured NAS record into a VoiceIpNas bound to this
     * processor.
     */
    public VoiceIpRadiusProcessor( RadiusSetup setup, int mid )
        throws BGException
    {
        super( setup, "voiceip", mid, new NasList<VoiceIpNasConnection, VoiceIpNas>()
        {
            @Override
            protected VoiceIpNas newNas( DefaultServerSetup setup,
                                         RadiusProcessor<VoiceIpNasConnection, VoiceIpNas, ?> processor, int id,
                                         VoiceIpNas oldNas, InetAddress nasIPAddress, String nasIdentifier,
                                         int vendorCode, ParameterMap conf, byte[] secret,
                                         ConcurrentMap<Object, VoiceIpNasConnection> connections, String script,
                                         NasConnectionInspector inspector, Object... params )
            {
                return new VoiceIpNas( (RadiusSetup)setup, (VoiceIpRadiusProcessor)processor, id, oldNas, nasIPAddress,
                                nasIdentifier, vendorCode, conf, secret, connections, script, inspector );
            }
        } );

        // Must be assigned before init runs, because init reads the setup field to get a database
        // connection and the cache lifetime.
        this.setup = setup;

        init();
    }

    /**
     * Registers alarm reporting, loads NAS definitions and login-type attributes from one pooled
     * connection, and sets the zone cache lifetime. The connection is returned to the pool in
     * every case.
     */
    private void init()
        throws BGException
    {
        AlarmSender.initSender( setup );
        AlarmSender.registerAlarmTask( new DatabaseCheckTask() );

        Connection con = null;
        try
        {
            con = setup.getDBConnectionFromPool();
            // Loads the NAS definitions on the pooled connection; the anonymous factory passed to
            // the constructor turns each record into a VoiceIpNas.
            nasList.load( setup, this, con, moduleId );

            LoginTypeManager ltm = new LoginTypeManager( con, moduleId );
            loginTypeAttributes = ltm.getAttributesMap();
        }
        catch( Exception e )
        {
            // A failure here stops construction rather than leave loginTypeAttributes null and
            // the NAS list partly loaded.
            throw new BGException( e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }

        // Setting is in seconds and stored in milliseconds; the default 300 gives 300000 ms. This
        // assignment overrides the field initializer, since field initializers run before the
        // constructor body calls init.
        zoneTrafficCacheTime = setup.getLong( "radius.zoneTrafficCacheTime", 300 ) * 1000L;

        // Only the "reload" command is acted on, and it re-reads only the cache lifetime; other
        // commands are ignored.
        setup.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                if( "reload".equals( e.getActionCommand() ) )
                {
                    zoneTrafficCacheTime = setup.getLong( "radius.zoneTrafficCacheTime", 300 ) * 1000L;
                }
            }
        } );
    }

    /**
     * Установка типа вызова в зависимости от настроек NAS
     */
    private void setCallType( VoiceIpNas nas, RadiusPacket request )
    {
        // Access-Request packets (code 1) use the auth.in/auth.out keys; any other code uses
        // acct.in/acct.out. Each key holds a semicolon-separated list of "type/origin" pairs.
        // Whitespace around each pair is trimmed, but the pairs are not lowercased here.
        ParameterMap conf = nas.getConf();
        String inCall = ( request.getCode() == 1 ) ? conf.get( "auth.in", "voip/originate" ) : conf.get( "acct.in", "voip/originate" );
        String outCall = ( request.getCode() == 1 ) ? conf.get( "auth.out", "voip/answer" ) : conf.get( "acct.out", "voip/answer" );
        String[] outCallsArray = outCall.split( ";" );
        Set<String> outCalls = new HashSet<String>();
        for( int i = 0; i < outCallsArray.length; i++ )
            outCalls.add( outCallsArray[i].trim() );
        String[] inCallsArray = inCall.split( ";" );
        Set<String> inCalls = new HashSet<String>();
        for( int i = 0; i < inCallsArray.length; i++ )
            inCalls.add( inCallsArray[i].trim() );
        // The "all/all" test is on the whole setting string, not on list members, so
        // "all/all;voip/answer" does not match. Outgoing is checked first and wins if both
        // settings are "all/all".
        if( outCall.equals( "all/all" ) )
            request.setOption( CALL_TYPE, OUTGOING_CALL );
        else if( inCall.equals( "all/all" ) )
            request.setOption( CALL_TYPE, INCOMING_CALL );
        else
        {
            // Vendor attributes 27 and 26 are read under the NAS vendor code and form the
            // lowercased "27/26" key. Example with defaults: values "VoIP" and "Answer" give
            // "voip/answer", which is in the default out set, so the call is outgoing. If either
            // attribute is missing, no direction is set.
            RadiusAttribute.RadiusAttributeString callType = (RadiusAttribute.RadiusAttributeString)request.getAttribute( nas.getVendorCode(), 27 );
            RadiusAttribute.RadiusAttributeString callOrigin = (RadiusAttribute.RadiusAttributeString)request.getAttribute( nas.getVendorCode(), 26 );
            if( callType != null && callOrigin != null )
            {
                // Устанавливаем тип вызова при авторизации в соответствии с настройками
                String callRef = callType.getValue().toLowerCase() + "/" + callOrigin.getValue().toLowerCase();
                // Out-list membership is tested before the in-list, so a pair listed in both
                // counts as outgoing. A pair in neither list leaves CALL_TYPE unset.
                if( outCalls.contains( callRef ) )
                    request.setOption( CALL_TYPE, OUTGOING_CALL );
                else if( inCalls.contains( callRef ) )
                    request.setOption( CALL_TYPE, INCOMING_CALL );
            }
        }
    }

    /**
     * Returns -1 for a missing option or any value other than INCOMING_CALL or OUTGOING_CALL, so
     * later code only has to compare against the two constants.
     */
    private int getCallType( RadiusPacket request )
    {
        Integer callType = request.getOption( CALL_TYPE );
        if( callType == null || ( callType != INCOMING_CALL && callType != OUTGOING_CALL ) )
            return -1;

        return callType;
    }

    @Override
    protected void preprocessAccessRequest( VoiceIpNas nas, RadiusPacket request, RadiusPacket response,
                                            ConnectionSet connectionSet )
    {
        // The call direction is tagged on the packet before the base preprocessing runs.
        setCallType( nas, request );

        super.preprocessAccessRequest( nas, request, response, connectionSet );

        // возможно в userName был и префикс, и суффикс, удалить
        nas.removeRealm( request);
    }

    @Override
    protected void preprocessAccountingRequest( VoiceIpNas nas, RadiusPacket request, RadiusPacket response,
                                                ConnectionSet connectionSet )
    {
        // Same order as for access requests, using the acct.in/acct.out settings because the
        // packet code is not 1.
        setCallType( nas, request );

        super.preprocessAccountingRequest( nas, request, response, connectionSet );

        // возможно в userName был и префикс, и суффикс, удалить
        nas.removeRealm( request);
    }

    /**
     * Создает новую сессию для идентификации пользователя.
     */
    @Override
    protected RadiusSession<VoiceIpNas, VoiceIpRadiusSessionParams> newRadiusSession( Connection con, final VoiceIpNas nas, final RadiusPacket request, RadiusSession.State state )
    {
        // Standard attribute 1 is User-Name. Without it no session is created and null is
        // returned.
        RadiusAttribute.RadiusAttributeString userNameAttribute = (RadiusAttribute.RadiusAttributeString)request.getAttribute( -1,
                        1 );
        if( userNameAttribute == null )
            return null;

        // The direction fixed at this point is copied into the session parameters. authentication
        // and authorization read it from the session, not from the packet.
        final int callType = getCallType( request );

        String userName = userNameAttribute.getValue();
        userName = Utils.deleteAfterDog( userName );
        final int pos = userName.indexOf( '\\' );
        if( pos >= 0 )
            userName = userName.substring( pos + 1 );

        // The session gets a clone of the attribute object rather than the instance held by the
        // request packet.
        userNameAttribute = userNameAttribute.clone();

        // EAP-Message
        if( request.getAttribute( -1, 79 ) != null )
        {
            // All three session kinds share one password rule. If a login is found and its
            // isAuthCheckPassword flag is false, the check passes without looking at the password;
            // otherwise the base-class check decides.
            return new EAPSession<VoiceIpNas, VoiceIpRadiusSessionParams>( userName,
                            userNameAttribute, new VoiceIpRadiusSessionParams( callType ) )
            {
                @Override
                public boolean checkPassword( Nas<?,?,?> nas, RadiusAttributeSet request,
                    RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator )
                {
                    return login != null && !( (VoiceIpLogin)login ).isAuthCheckPassword()
                        || super.checkPassword( nas, request, response,
                            openPassw, secret, authenticator );
                }
            };
        }
        // Digest-Response
        else if( request.getAttribute( -1, 108 ) != null )
        {
            // The saved state bytes, if any, are handed to the digest session; a request without
            // prior state starts with null.
            return new Digest5090RadiusSession<VoiceIpNas, VoiceIpRadiusSessionParams>(
                            state != null ? state.state : null, userName, userNameAttribute,
                            new VoiceIpRadiusSessionParams( callType ) )
            {
                @Override
                public boolean checkPassword( Nas<?,?,?> nas, RadiusAttributeSet request,
                    RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator )
                {
                    return login != null && !( (VoiceIpLogin)login ).isAuthCheckPassword()
                        || super.checkPassword( nas, request, response,
                            openPassw, secret, authenticator );
                }
            };
        }

        // Used when the packet has neither EAP-Message nor the digest attribute.
        return new RadiusSession<VoiceIpNas, VoiceIpRadiusSessionParams>(
                        state != null ? state.state : null, userName, userNameAttribute,
                        new VoiceIpRadiusSessionParams( callType ) )
        {
            @Override
            public boolean checkPassword( Nas<?,?,?> nas, RadiusAttributeSet request, RadiusAttributeSet response,
                String openPassw, byte[] secret, byte[] authenticator )
            {
                return login != null && !( (VoiceIpLogin)login ).isAuthCheckPassword()
                    || super.checkPassword( nas, request, response, openPassw, secret,
                        authenticator );
            }
        };
    }

    /**
     * Login lookup is delegated to the NAS find processor at the current time. A missing FIND_MODE
     * option becomes -1. Any exception is printed and yields null, which callers treat as "login
     * not found".
     */
    @Override
    protected Login getLogin( VoiceIpNas nas, RadiusPacket req, RadiusPacket resp, Connection con,
                              String userName )
    {
        VoiceIpLogin result = null;
        try
        {
            Integer findMode = req.getOption( FIND_MODE );
            if( findMode == null )
                findMode = -1;
            result = nas.getFindProcessor().findLogin( req, con, findMode, new Date() );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        if( result != null )
        {
            if( logger.isDebugEnabled() )
                logger.debug( "Found login type " + result.getType() );
        }
        return result;
    }

    /**
     * Creates a login for the contract from the card and loads it back. It returns null if no
     * positive id is created or if anything throws. A loaded login takes its type options from a
     * freshly constructed LoginType.
     */
    protected Login getLogin( Connection con, int cid, Card card )
    {
        Login result = null;
        try
        {
            int lid = new CardCallUtils( con, moduleId ).createLogin( cid, card, 0 );
            if( lid > 0 )
            {
                VoiceIpLoginManager voipm = new VoiceIpLoginManager( con, moduleId );
                result = voipm.getLoginById( lid );
                ( (VoiceIpLogin)result ).importTypeOptions( new LoginType() );
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Авторизация.
     * Исходящий вызов авторизуется полностью.
     * Входящий вызов при isAuthIncomeFull дополнительно проверяет статус логина,
     * статус договора и баланс, иначе выполняется только авторизация найденного логина.
     */
    @Override
    protected int authentication( final RadiusListenerWorker<?> req, final VoiceIpNas nas,
                                  final RadiusSession<VoiceIpNas, VoiceIpRadiusSessionParams> session,
                                  final RadiusPacket request, final RadiusPacket response,
                                  final ConnectionSet connectionSet, final int log_record_id )
    {
        // Dispatch order matters: outgoing calls get the base-class full authentication. Incoming
        // calls go to authenticationIncome when the NAS asks for full incoming checks, or
        // otherwise get only login lookup plus authorization. An unrecognised direction (-1) is
        // rejected with error 13.
        final Connection con = connectionSet.getConnection();
        final int callType = session.sessionParams.callType;
        if( callType == OUTGOING_CALL )
        {
            logger.debug( "Process outgoing auth " + request.toString() );
            return authenticationImpl( req, nas, session, request, response, connectionSet, log_record_id, false );
        }
        else if( callType == INCOMING_CALL && nas.isAuthIncomeFull() )
        {
            logger.debug( "Process incoming auth as outgoing " + request.toString() );
            return authenticationIncome( req, nas, session, request, response, connectionSet, log_record_id, con );
        }
        else if( callType == INCOMING_CALL )
        {
            // Incoming calls without full checks skip login status, contract status and balance;
            // only authorization runs against the found login.
            final String userName = session.userName;
            final ContractManager contrM = new ContractManager( con );
            VoiceIpLogin login = (VoiceIpLogin)getLogin( nas, request, response, con, userName );
            if( login != null )
            {
                Contract contract = contrM.getContractById( login.getCid() );
                // A zero from authorization means success. The reply is then whatever
                // authorization already wrote into the response.
                int errorCode = authorization( req, nas, session, request, response, connectionSet, log_record_id,
                                contrM, contract, login, userName );
                if( errorCode == 0 )
                {
                    return 0;

                }
                else
                    return executeError( con, nas, request, response,
                                    contract != null ? contract.getId() : 0, login != null ? login.getId() : 0,
                                    errorCode, log_record_id );
            }
            // No login was found: the reject carries error 14 with zero contract and login ids.
            return executeError( con, nas, request, response, 0, 0, 14, log_record_id );
        }
        return executeError( con, nas, request, response, 0, 0, 13, log_record_id );
    }

    /**
     * Runs the extra incoming-call checks in a fixed order: login status (error 26), contract
     * status for this module (error 33), balance against the limit (error 4), then authorization.
     * The first failure sets errorCode and skips every later step.
     */
    private int authenticationIncome( final RadiusListenerWorker<?> req, final VoiceIpNas nas,
                                      final RadiusSession<VoiceIpNas, VoiceIpRadiusSessionParams> session,
                                      final RadiusPacket request, final RadiusPacket response,
                                      final ConnectionSet connectionSet, final int log_record_id, final Connection con )
    {
        final String userName = session.userName;
        boolean authOk = false;
        int errorCode = 0;
        // A missing login ends in error 14, as in the lighter incoming path.
        final ContractManager contrM = new ContractManager( con );
        VoiceIpLogin login = (VoiceIpLogin)getLogin( nas, request, response, con, userName );
        if( login != null )
        {
            Contract contract = contrM.getContractById( login.getCid() );
            authOk = true;

            checkLoginAndContract( login, contract );

            if( authOk )
            {
                logger.debug( "Checking access allow..." );
                if( !login.getStatus() )
                {
                    logger.debug( "Login access deny..." );
                    errorCode = 26;
                    authOk = false;
                }
            }
            if( authOk )
            {
                logger.debug( "Checking contract status" );
                if( !StatusCache.getInstance().isModuleActiveStatus( moduleId, contract.getStatus() ) )
                {
                    logger.debug( "Contract not open..." );
                    errorCode = 33;
                    authOk = false;
                }
            }
            if( authOk )
            {
                logger.debug( "Checking balance..." );
                BalanceUtils bu = new BalanceUtils( con );
                // The balance is taken at the current time. The BalanceUtils instance is closed
                // right after reading both values.
                BigDecimal summa = bu.getBalance( new Date(), contract );
                BigDecimal limit = contract.getBalanceLimit();
                bu.close();

                // The call is refused only when the balance is strictly below the limit. For
                // example, balance -100 with limit -100 passes, while -100.01 fails.
                if( summa.compareTo( limit ) < 0 )
                {
                    errorCode = 4;
                    authOk = false;
                }
            }
            if( authOk )
            {
                errorCode = authorization( req, nas, session, request, response, connectionSet,
                                log_record_id, contrM, contract, login, userName );
                authOk = ( errorCode == 0 );
            }
            // errorCode stays 0 on the success path, so it alone decides between accept and
            // executeError.
            if( errorCode == 0 )
            {
                return 0;
            }
            else
                return executeError( con, nas, request, response,
                                contract != null ? contract.getId() : 0, login != null ? login.getId() : 0, errorCode, log_record_id );
        }
        return executeError( con, nas, request, response, 0, 0, 14, log_record_id );
    }

    /**
     * Prepares a realtime session for the call and writes the accept-side reply. It returns 0 on
     * success or an error code (3, 7, 19, or one from processOutgoingCall), which callers pass to
     * executeError.
     */
    @Override
    protected int authorization( final RadiusListenerWorker<?> req, VoiceIpNas nas,
                                 RadiusSession<VoiceIpNas, VoiceIpRadiusSessionParams> radiusSession,
                                 RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet,
                                 int log_record_id, ContractManager contrM, Contract contract, Object _login,
                                 String userName )
    {
        Connection con = connectionSet.getConnection();
        int errorCode = 0;
        // The contract is given the tariff tree set for today. Only outgoing calls require a tree
        // for the current moment; incoming calls go on without one.
        contract.setTts( contrM.getTariffTreeSetForDay( contract.getId(), new GregorianCalendar(),
                        module, moduleId, true ) );
        if( radiusSession.sessionParams.callType == OUTGOING_CALL )
        {
            logger.debug( "Checking tariff..." );
            if( contract.getTts().getTree( new GregorianCalendar().getTime() ) == null )
            {
                logger.debug( "Tariff plan not found." );
                return 3;
            }
        }
        VoiceIpLogin login = (VoiceIpLogin)_login;
        logger.debug( "TEST!!!!" );
        // The session gets the shared zone caches after they are refreshed for this login at the
        // current time.
        VoiceIpSessionRealtime session = new VoiceIpSessionRealtime();
        session.setItemZoneTrafficCache(
                initZoneTraffics( login.getId(), con, new GregorianCalendar() ) );
        session.setItemZoneCostCache( initZoneCosts( login.getId(), con, new GregorianCalendar() ) );
        int sid = -1;
        session.setContract( contract );
        session.setLogin( login );
        session.setCallType( radiusSession.sessionParams.callType );
        // A positive SERVICE option on the packet overrides the NAS default service. A
        // non-positive or missing option falls back to nas.getService(0, null, null).
        Integer requestServiceId = request.getOption( SERVICE );
        if( requestServiceId != null && requestServiceId > 0 )
        {
            sid = requestServiceId;
            if( logger.isDebugEnabled() )
                logger.debug( "Taking service from script setting=" + requestServiceId );
        }
        else
            sid = nas.getService( 0, null, null );

        setOperatorFromRequest( request, session );

        // Only a negative service id is refused here. In accounting, the test is sid > 0, so a
        // zero id passes here but is skipped there.
        if( sid < 0 )
        {
            errorCode = 7;
            session = null;
        }
        if( session != null )
        {
            // When the login is set to no tarification for this direction, the session is dropped
            // with errorCode still 0. authorization then returns 0 without running the service
            // check, setting a reply code or adding login attributes.
            if( session.getCallType() == INCOMING_CALL && login.getInTariffType() == VoiceIpLogin.TM_NO_TARIFICATION )
            {
                session = null;
            }
            else if( session.getCallType() == OUTGOING_CALL && login.getOutTariffType() == VoiceIpLogin.TM_NO_TARIFICATION )
            {
                session = null;
            }
        }
        if( session != null )
        {
            session.setServiceId( sid );
            Set<Integer> sidSet = session.getServices();
            // The contract must have every service the session reports; otherwise error 19.
            if(!checkService( con, contract.getId(), sidSet ))
            {
                errorCode = 19;
                session = null;
            }
        }
        if( session != null )
        {
            session.setMid( moduleId );
            session.setRequestLogRecordId( log_record_id );
            // Calling-Station-Id
            session.setFromNumber( Utils.deleteBeforeSharp( request.getStringAttribute(
                            -1, 31, null ) ) );
            // Called-Station-Id
            session.setToNumber( Utils.deleteBeforeSharp( request.getStringAttribute(
                            -1, 30, null ) ) );
            // The start time is the moment of authorization. Accounting uses it later to find and
            // purge connections older than twice the maximum call time.
            session.setStartTime( new GregorianCalendar() );

            final int callType = radiusSession.sessionParams.callType;
            if( callType == OUTGOING_CALL )
            {
                // Outgoing calls also need the slave connection, used when the NAS connection is
                // registered.
                errorCode = processOutgoingCall( con, connectionSet.getSlaveConnection(), nas, request, response, session );
            }
            else if( callType == INCOMING_CALL )
            {
                // Incoming calls are accepted here with return code "0", if the vendor dictionary
                // defines attribute 103 as a string.
                if( RadiusDictionary.checkAttribute( nas.getVendorCode(), 103, 2 ) )
                    response.setStringAttribute( nas.getVendorCode(), 103, "0" );
                response.setCode( (byte)2 );
                // Called before registration with the same maximum time that outgoing calls use.
                // Its return value does not affect the incoming accept.
                session.checkRest( con, getMaxTime() );
                // A connection is registered only when the request carries a conference id.
                // Otherwise no saved connection exists, and a later Stop takes the rebuild path in
                // accounting.
                String confId = nas.getConfigId( request );
                if( confId != null )
                {
                    final VoiceIpNasConnection nasCon = new VoiceIpNasConnection( session, setup, nasList, nas.getId() );
                    nas.setConnection( nasCon, request, con, connectionSet.getSlaveConnection() );
                }
            }
            // Login and login-type attributes are added only to successful replies. Outgoing calls
            // that failed the time check or registration get none.
            if( errorCode == 0 )
                addLoginAttributes( response, con, session );
        }
        return errorCode;
    }

    /**
     * Before the base-class reject handling, the error code is copied into vendor attribute 103
     * when the dictionary allows it. For error 4 (set when the balance is below the limit) the
     * current balance is also reported, unless the NAS disables credit amounts.
     */
    @Override
    protected int executeError( Connection con, VoiceIpNas nas, RadiusPacket request,
                                   RadiusPacket response, int cid, int lid, int errorCode, int logRecordId )
    {
        if( RadiusDictionary.checkAttribute( nas.getVendorCode(), 103, 2 ) )
            response.setStringAttribute( nas.getVendorCode(), 103, String.valueOf( errorCode ) );

        if( errorCode == 4 && !nas.isNoCreditAmount() )
        {
            // при превышении лимита сообщаем сумму баланса
            setCreditAmount( con, nas, response, cid );
        }
        return super.executeError( con, nas, request, response, cid, lid, errorCode, logRecordId );
    }

    /**
     * Outgoing-call reply. The credit amount is reported first unless the NAS disables it. With no
     * opponent station the call is accepted without a time limit. Otherwise the remaining-time
     * check, the credit-time attribute and connection registration decide the result.
     */
    private int processOutgoingCall( Connection con, Connection conSlave, VoiceIpNas nas, RadiusPacket request,
                                     RadiusPacket response, VoiceIpSessionRealtime session )
    {
        int errorCode = 0;
        String opponent_station = session.getOpponentStation();
        Contract contract = session.getContract();
        if( !nas.isNoCreditAmount() )
        {
            // устанавливаем сумму кредита при исходящем звонке
            setCreditAmount( con, nas, response, contract.getId() );
        }
        // No opponent station: the call is accepted with return code "0", and no credit time or
        // NAS connection is set up.
        if( opponent_station == null )
        {
            if( RadiusDictionary.checkAttribute( nas.getVendorCode(), 103, 2 ) )
                response.setStringAttribute( nas.getVendorCode(), 103, "0" );

            response.setCode( (byte)2 );

        }
        else
        {
            // A non-zero result from checkRest is returned unchanged as the error code.
            int error = session.checkRest( con, getMaxTime() );
            if( error != 0 )
            {
                errorCode = error;
            }
            else
            {
                // The credit-time value is the session's maximum time, sent under the
                // NAS-configured attribute type.
                response.setStringAttribute( nas.getVendorCode(), nas.getCreditTimeAttrType(),
                                String.valueOf( session.getMaxSessionTime() ) );

                final VoiceIpNasConnection nasCon = new VoiceIpNasConnection( session, setup, nasList, nas.getId() );

                String confId = nas.getConfigId( request );
                // Error 12 is returned only when a conference id is present and registration
                // returns null. Without a conference id nothing is registered and the call
                // proceeds.
                if( confId != null && nas.setConnection( nasCon, request, con, conSlave ) == null )
                {
                    errorCode = 12;
                }
                else if( RadiusDictionary.checkAttribute( nas.getVendorCode(), 103, 2 ) )
                    response.setStringAttribute( nas.getVendorCode(), 103, "0" );
            }
        }
        return errorCode;
    }

    /**
     * Maximum call time in seconds, re-read on every call, default 30 * 60 = 1800. Accounting
     * purges connections older than twice this value, 3600 s by default.
     */
    private final int getMaxTime()
    {
        return setup.getInt( "voip.max.time", 30 * 60 );
    }

    /**
     * Builds the event the base class raises after an authentication. It carries the RADIUS
     * session, module id, log record id and both packets.
     */
    protected LocalEvent newRadiusAuthenticationEvent( RadiusPacket request, RadiusPacket response,
                                                       RadiusSession<VoiceIpNas, VoiceIpRadiusSessionParams> radiusSession,
                                                       int logRecordId )
    {
        return new RadiusAuthenticationEvent( radiusSession, moduleId, logRecordId, request, response );
    }

    /**
     * Lifetime of cached zone data in milliseconds, passed to tryUpdate. It is volatile because
     * the reload listener writes it while request threads read it.
     */
    private volatile long zoneTrafficCacheTime = 5 * 60 * 1000;

    /**
     * Refreshes the shared traffic cache for the login at the given time if its data is older than
     * the lifetime, and returns the same shared instance.
     */
    private ItemZoneTrafficCache initZoneTraffics( int loginId, Connection con, Calendar time )
    {
        logger.debug( "initZoneTraffics..." );
        itemZoneTrafficCache.tryUpdate( con, moduleId, loginId, time, zoneTrafficCacheTime );
        return itemZoneTrafficCache;
    }

    /**
     * Same as initZoneTraffics but for the shared cost cache, using the same lifetime setting.
     */
    private ItemZoneCostCache initZoneCosts( int loginId, Connection con, Calendar time )
    {
        logger.debug( "initCostTraffics..." );
        itemZoneCostCache.tryUpdate( con, moduleId, loginId, time, zoneTrafficCacheTime );
        return itemZoneCostCache;
    }

    /**
     * Adds the login's own AVP pairs stored under the "default" key. It then adds type-based
     * attributes: from setup for type 0, from the loginTypeAttributes map for any other type.
     */
    private void addLoginAttributes( RadiusPacket response, Connection con, VoiceIpSession session )
    {
        VoiceIpLogin login = (VoiceIpLogin)session.getLogin();
        VoiceIpLoginManager vlu = new VoiceIpLoginManager( con, moduleId );
        // Pairs are name/value arrays. Names the dictionary cannot resolve yield null and are
        // skipped.
        Map<String, List<String[]>> avp = vlu.loadAVPPairs( login );
        List<String[]> pairs = avp.get( "default" );
        if( pairs != null )
        {
            String[] pair = null;
            for( Iterator<String[]> it = pairs.iterator(); it.hasNext(); )
            {
                pair = it.next();
                RadiusAttribute ra = RadiusDictionary.newRadiusAttribute( pair[0], pair[1] );
                if( ra != null )
                    response.addAttribute( ra );
            }
        }
        if( login.getType() == 0 )
            addDefaultLoginTypeAttributes( response, con, session );
        else
            addLoginTypeAttributes( response, con, session );
    }

    /**
     * Parses the setup value as "name=value" items separated by semicolons and adds each one with
     * macro substitution. Items without '=', or with '=' first (empty name), are ignored.
     */
    private void addDefaultLoginTypeAttributes( RadiusPacket response, Connection con, VoiceIpSession session )
    {
        String attrs = setup.get( "default.login.attributes", null );
        if( Utils.notBlankString( attrs ) )
        {
            StringTokenizer st = new StringTokenizer( attrs, ";" );
            while( st.hasMoreTokens() )
            {
                String attrAndValue = st.nextToken();
                // Only the first '=' splits the item, so "A=x=y" gives name "A" and value "x=y".
                int pos = attrAndValue.indexOf( "=" );
                if( pos > 0 )
                {
                    String attr = attrAndValue.substring( 0, pos );
                    String value = attrAndValue.substring( pos + 1 );
                    addAttrWithMacro( response, con, attr, value, session );
                }
            }
        }
    }

    /**
     * Macro placeholders that addAttrWithMacro can replace in attribute values: ${ALIAS},
     * ${BALANCE_MODE} and ${MIN_COST}.
     */
    private final static Pattern patAlias = Pattern.compile( "\\$\\{ALIAS\\}" );

    private final static Pattern patBalanceMode = Pattern.compile( "\\$\\{BALANCE_MODE\\}" );

    private final static Pattern patMinCost = Pattern.compile( "\\$\\{MIN_COST\\}" );

    private void addLoginTypeAttributes( RadiusPacket response, Connection con, VoiceIpSession session )
    {
        VoiceIpLogin login = (VoiceIpLogin)session.getLogin();
        // A type with no stored attributes adds nothing.
        List<String[]> attrsList = loginTypeAttributes.get( login.getType() );
        if( attrsList != null )
        {
            for( String[] attrs : attrsList )
            {
                String name = attrs[0];
                String value = attrs[1];
                addAttrWithMacro( response, con, name, value, session );
            }
        }
    }

    /**
     * Substitutes the macros in the value, then adds the attribute if the dictionary can build it.
     * Any exception is printed and the attribute is not added.
     */
    private void addAttrWithMacro( RadiusPacket response, Connection con, String name, String value, VoiceIpSession session )
    {
        VoiceIpLogin login = (VoiceIpLogin) session.getLogin();
        Contract contract = session.getContract();
        try
        {
            // ${ALIAS} becomes the first alias found for the login in the module's alias table. A
            // login without an alias drops the whole attribute, not just the macro.
            Matcher m = patAlias.matcher( value );
            if( m.find() )
            {
                String query = "SELECT login_alias FROM user_alias_" + moduleId + " WHERE login_id=? LIMIT 1";
                PreparedStatement ps = con.prepareStatement( query );
                ps.setInt( 1, login.getId() );
                ResultSet rs = ps.executeQuery();
                if( !rs.next() )
                {
                    rs.close();
                    ps.close();
                    return;
                }
                value = m.replaceAll( rs.getString( 1 ) );
                rs.close();
                ps.close();
            }
            m = patBalanceMode.matcher( value );
            if( m.find() )
            {
                String mode = "";
                // Balance mode 0 becomes "0"; every other mode becomes "1".
                if( contract.getBalanceMode() == 0 )
                {
                    mode = "0";
                }
                else
                {
                    mode = "1";
                }
                value = m.replaceAll( mode );
            }
            m = patMinCost.matcher( value );
            if( m.find() )
            {
                // The minute cost is formatted with min.cost.precision, default 2, so a cost of
                // 1.5 would be written with two decimal places.
                int minCostPrecission = setup.getInt( "min.cost.precision", 2 );
                value = m.replaceAll( Utils.formatCost( session.getMinuteCost(), minCostPrecission ) );
            }
            // Runs after all three substitutions, so one value may mix several macros.
            RadiusAttribute ra = RadiusDictionary.newRadiusAttribute( name, value );
            if( ra != null )
                response.addAttribute( ra );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Prints the current time in two formats and parses a sample value in the same pattern that
     * accounting uses for the connect-time attribute.
     */
    public static void main( String[] args )
        throws ParseException
    {
        System.out.println( TimeUtils.format( new Date(), "HH:mm:ss.SSS z MMM EEE dd yyyy" ) );
        SimpleDateFormat dateFormat = new SimpleDateFormat( "HH:mm:ss.SSS z EEE MMM dd yyyy", Locale.US );
        System.out.println( dateFormat.format( new Date() ) );
        System.out.println( TimeUtils.format( dateFormat.parse( "11:11:11.111 MSK Sun Jul 31 2011" ), "dd.MM.yyyy HH:mm:ss z" ) );
    }

    /**
     * Handles only Acct-Status-Type Stop (2); other status types just get an Accounting-Response.
     * It returns the stopped connection, or null when nothing was stopped.
     */
    @Override
    protected VoiceIpNasConnection accounting( RadiusListenerWorker<VoiceIpNas> req,
                                               VoiceIpNas nas, RadiusPacket request, RadiusPacket response,
                                               ConnectionSet connectionSet, Date time )
        throws BGException
    {
        final Connection con = connectionSet.getConnection();
        VoiceIpNasConnection result = null;
        // Acct-Status-Type
        int acctStatusType = request.getIntAttribute( -1, 40, 0 );
        // Stop
        if( acctStatusType == 2 )
        {
            // One timestamp is used for the staleness test on every saved connection.
            long now = System.currentTimeMillis();
            Integer callType = request.getOption( CALL_TYPE );
            // Stops without a valid direction are not billed; they are logged only when the NAS
            // asks for error logging.
            if( callType == null || callType != INCOMING_CALL && callType != OUTGOING_CALL )
            {
                if( nas.needLogError() )
                    logger.error( "Call type not recognized " + request.toString() );
            }
            else
            {
                logger.debug( "Process accounting, flag=" + callType + " " + request.toString() );
                final int maxTime = getMaxTime();
                boolean connectionExists = false;
                // The conference id is the key that links this Stop to the connection saved during
                // authorization.
                String confId = nas.getConfigId( request );
                // The loop also purges stale connections. Any entry started more than 2 * maxTime
                // seconds ago (3600 by default) is removed without being stopped, whether or not
                // it matches.
                for( Iterator<VoiceIpNasConnection> iter = nas.connections().iterator(); iter.hasNext(); )
                {
                    VoiceIpNasConnection nasCon = iter.next();
                    VoiceIpSessionRealtime session = nasCon.getSession();
                    Calendar conStart = session.getStartTime();
                    if( conStart != null && ( ( now - conStart.getTimeInMillis() ) / 1000 ) > maxTime * 2 )
                    {
                        iter.remove();
                    }
                    else if( session.getH323ID().equals( confId ) )
                    {
                        iter.remove();
                        // Locking the connection keeps two Stops with the same id from both
                        // stopping it. The one that finds it already stopped only marks it found
                        // and skips logging and the result.
                        synchronized( nasCon )
                        {
                            if( nasCon.getStatus() == NasConnection.Status.stopped )
                            {

                                logger.debug( "Find connection already stopped " + confId );
                                connectionExists = true;
                                continue;
                            }
                            else
                            {
                                logger.debug( "Stopping saved connection " + confId );
                                // Operator and Acct-Session-Time from the Stop packet override
                                // what the saved session held before it is stopped.
                                setOperatorFromRequest( request, session );
                                // время разговора в секундах
                                int sessionTime = request.getIntAttribute( -1, 46, 0 );
                                nasCon.getSession().setSessionTime( sessionTime );
                                // Tables are prepared before stopConnection, which writes the
                                // call.
                                nasCon.getSession().checkAndCreateTables( con, setup );
                                nasCon.stopConnection( nas, request, con );
                            }
                        }
                        connectionExists = true;

                        // The log entry uses the saved start time and the log record id from
                        // authorization.
                        RadiusUtils.addToLog( setup, moduleId, request,
                                        session.getStartTime().getTime(), session.getRequestLogRecordId() );

                        // If several saved entries match the id, the last one stopped becomes the
                        // result.
                        result = nasCon;
                    }
                }
                // No saved connection was found, so the call is rebuilt from the Stop packet
                // alone. A new log record is inserted, and the call is billed only if a service, a
                // login and a contract are found.
                if( !connectionExists )
                {
                    logger.debug( "Saved connection not found" );
                    Calendar connectTime = null;
                    // Only when radius.stop.useConnectTime is "1" is vendor attribute 28 parsed as
                    // the start time, in the same format main shows, e.g. "11:11:11.111 MSK Sun
                    // Jul 31 2011". A parse failure is logged and leaves connectTime null.
                    if( nas.getConf().get( "radius.stop.useConnectTime", "0" ).equals( "1" ) )
                    {
                        String connectTimeString = request.getStringAttribute( nas.getVendorCode(),
                                28, null );
                        if( connectTimeString != null )
                        {
                            SimpleDateFormat dateFormat = new SimpleDateFormat( "HH:mm:ss.SSS z EEE MMM dd yyyy", Locale.US );
                            try
                            {
                                connectTime = TimeUtils.convertDateToCalendar( dateFormat.parse( connectTimeString ) );
                            }
                            catch( ParseException ex )
                            {
                                logger.error( ex.getCause(), ex );
                            }
                        }
                    }
                    // The log entry's time is the parsed connect time if one was found, otherwise
                    // now.
                    int logRecordId = RadiusUtils.insertToLog( setup, moduleId, request, connectTime != null ? connectTime.getTime() : new Date() );
                    // Service choice matches authorization, except that only a positive id allows
                    // billing here.
                    int requestServiceId = request.getOption( SERVICE, 0 );
                    int sid = 0;
                    if( requestServiceId > 0 )
                    {
                        sid = requestServiceId;
                        if( logger.isDebugEnabled() )
                            logger.debug( "Taking service from script setting=" + requestServiceId );
                    }
                    else
                        sid = nas.getService( 0, null, null );

                    if( sid > 0 )
                    {
                        // The login is found by the NAS find processor with a null user name.
                        VoiceIpLogin login = (VoiceIpLogin)getLogin( nas, request, response, con, null );
                        if( login == null )
                        {
                            logger.debug( "Login not found.." );
                        }
                        else if( login.isIgnoreAccount() )
                        {
                            logger.debug( "Login ignore accounts.." );
                        }
                        else
                        {
                            logger.debug( "Login found." );
                            final ContractManager contrM = new ContractManager( con );
                            Contract contract = contrM.getContractById( login.getCid() );
                            VoiceIpSessionRealtime session = new VoiceIpSessionRealtime();
                            session.setLogin( login );
                            session.setContract( contract );
                            session.setMid( moduleId );
                            session.setRequestLogRecordId( logRecordId );
                            session.setServiceId( sid );
                            session.setFromNumber( Utils.deleteBeforeSharp( request.getStringAttribute( -1,
                                            31, null ) ) );
                            session.setToNumber( Utils.deleteBeforeSharp( request.getStringAttribute( -1,
                                            30, null ) ) );
                            session.setCallType( getCallType( request ) );
                            session.setNasId( nas.getId() );
                            session.setH323ID( nas.getConfigId( request ) );

                            setOperatorFromRequest( request, session );

                            // Without a parsed connect time, the start is now minus the
                            // Acct-Session-Time. For example, 90 seconds gives a start 90 s ago.
                            // With a connect time, that value wins. The first assignment above is
                            // overwritten in both cases.
                            Calendar cal = new GregorianCalendar();
                            // время разговора в секундах
                            int sessionTime = request.getIntAttribute( -1, 46, 0 );
                            cal.add( Calendar.SECOND, -sessionTime );
                            session.setStartTime( cal );
                            if( connectTime == null )
                            {
                                Calendar timeCalendar = new GregorianCalendar();
                                timeCalendar.add( Calendar.SECOND, -sessionTime );
                                session.setStartTime( timeCalendar );
                            }
                            else
                            {
                                session.setStartTime( connectTime );
                            }
                            // Zone caches are refreshed at the call's start time, not the time the
                            // Stop arrives.
                            session.setSessionTime( sessionTime );
                            session.setItemZoneTrafficCache( initZoneTraffics( login.getId(), con, session.getStartTime() ) );
                            session.setItemZoneCostCache( initZoneCosts( login.getId(), con, session.getStartTime() ) );
                            // A call that needs tarification but has no opponent station is not
                            // billed.
                            if( session.getOpponentStation() == null && session.needTarification() )
                            {
                                logger.debug( "Tariff station not found!" );
                            }
                            else
                            {
                                // The realtime tariff set is taken at the call's start time, not
                                // at the Stop time.
                                contract.setTts( contrM.getRealtimeTariffTreeSet(
                                                contract.getId(), session.getStartTime().getTime(),
                                                "voiceip", moduleId, true ) );

                                final VoiceIpNasConnection nasCon = new VoiceIpNasConnection(
                                                session, setup, nasList, nas.getId() );

                                // The rebuilt connection is never registered with the NAS; it is
                                // stopped at once and returned.
                                nasCon.stopConnection( nas, request, con );
                                result = nasCon;
                            }
                        }
                    }
                }
            }
        }
        // Accounting-Response is sent for every accounting packet handled without a failure,
        // including non-Stop ones and calls that could not be billed, so the NAS stops
        // retransmitting.
        response.setCode( (byte)5 );
        return result;
    }

    /**
     * A missing OPERATOR option leaves the session's operator unchanged.
     */
    private void setOperatorFromRequest( RadiusPacket request, VoiceIpSessionRealtime session )
    {
        Integer operatorId = request.getOption( OPERATOR );
        if( operatorId != null )
            session.setOperatorId( operatorId );
    }

    /**
     * Builds a text report with the module version, the current time, per-minute counters from the
     * base class, the number of waiting connections and common status data.
     */
    public String getStatus()
    {
        StringBuilder report = new StringBuilder();
        VersionInfo vi = VersionInfo.getVersionInfo( "voiceip" );
        report.append( "version " );
        report.append( vi.getVersionString() );
        report.append( "\n" );
        report.append( TimeUtils.format( new Date(), "dd.MM.yyyy HH:mm:ss\t" ) );
        report.append( "\nRequest accounts per minute: " );
        report.append( accountingStopCounter.getCount() );
        report.append( "\nRequest auths per minute accept: " );
        report.append( authenticationAcceptCounter.getCount() );
        report.append( "; reject: " );
        report.append( authenticationRejectCounter.getCount() );
        report.append( "\nIgnore per minute auth: " );
        report.append( authenticationIgnoreCount.getCount() );
        report.append( "\nWaiting connections: " );
        report.append( getConnectionList().size() );

        addCommonStatusData( report );

        return report.toString();
    }

    /**
     * Every command, whatever its parameters, gets "Unsupported command".
     */
    public String executeCommand( String command, String params )
    {
        return "Unsupported command";
    }

    /**
     * Writes the contract's current balance plus the balance.summa.shift setting into vendor
     * attribute 101. It is formatted with the NAS pattern and a '.' decimal separator. Failures
     * are logged, and the reply is left without the attribute.
     */
    private void setCreditAmount( Connection con, VoiceIpNas nas, RadiusPacket response, int cid )
    {
        try (BalanceUtils bu = new BalanceUtils( con ))
        {
            BigDecimal summa = bu.getBalance( new Date(), cid );
            summa = summa.add( setup.getBigDecimal( "balance.summa.shift", BigDecimal.ZERO ) );
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator( '.' );
            // The default pattern has no required digits and at most two decimals, so 123.456 is
            // written as "123.46".
            DecimalFormat df = new DecimalFormat(
                            nas.getConf().get( "balance.summa.format.pattern", "################.##" ) );
            df.setDecimalFormatSymbols( dfs );
            // The attribute is written only if the dictionary defines attribute 101 of this vendor
            // as a string.
            if( RadiusDictionary.checkAttribute( nas.getVendorCode(), 101, 2 ) )
                response.setStringAttribute( nas.getVendorCode(), 101,
                                df.format( summa ) );
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }
}
