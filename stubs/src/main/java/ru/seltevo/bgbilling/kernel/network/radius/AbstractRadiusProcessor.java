// Stand-in for the billing host: a module's RADIUS server; it takes a request packet through the module's hooks.
package ru.seltevo.bgbilling.kernel.network.radius;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class AbstractRadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P> implements RadiusProcessor<C, N, P>
{
    /** Events of the last minute. */
    public static class Counter
    {
        private final ConcurrentLinkedQueue<Long> times = new ConcurrentLinkedQueue<>();

        void inc()
        {
            times.add( System.currentTimeMillis() );
        }

        public int getCount()
        {
            long from = System.currentTimeMillis() - 60000;
            times.removeIf( time -> time < from );
            return times.size();
        }
    }

    private final DefaultServerSetup setup;
    protected final String module;
    protected final int moduleId;
    protected final NasList<C, N> nasList;
    protected final Counter accountingStopCounter = new Counter();
    protected final Counter authenticationAcceptCounter = new Counter();
    protected final Counter authenticationRejectCounter = new Counter();
    /** Access-Requests left without an answer: no NAS, no user name. */
    protected final Counter authenticationIgnoreCount = new Counter();

    public AbstractRadiusProcessor( DefaultServerSetup setup, String module, int moduleId, NasList<C, N> nasList )
    {
        this.setup = setup;
        this.module = module;
        this.moduleId = moduleId;
        this.nasList = nasList;
    }

    /**
     * Handles a request as the server does on a packet from a NAS (NAS-IP-Address, else
     * NAS-Identifier); the response, or null when there is none.
     */
    public RadiusPacket process( RadiusPacket request )
    {
        InetAddress address = null;
        try
        {
            String text = request.getStringAttribute( -1, 4, null );
            address = text == null ? null : InetAddress.getByName( text );
        }
        catch( UnknownHostException e )
        {
        }
        N nas = nasList.getNas( address, request.getStringAttribute( -1, 32, null ) );
        if( nas == null && request.getCode() == 1 )
            authenticationIgnoreCount.inc();
        if( nas == null || request.getCode() != 1 && request.getCode() != 4 )
            return null;

        RadiusPacket response = new RadiusPacket( 0 );
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            ConnectionSet connectionSet = new ConnectionSet( con, con );
            if( request.getCode() == 4 )
            {
                preprocessAccountingRequest( nas, request, response, connectionSet );
                try
                {
                    accounting( new RadiusListenerWorker<N>(), nas, request, response, connectionSet, new Date() );
                }
                catch( BGException e )
                {
                    // not recorded: no Accounting-Response, so the NAS sends the request again
                    Logger.getLogger( getClass() ).error( e.getMessage(), e );
                    return null;
                }
                if( request.getIntAttribute( -1, 40, 0 ) == 2 )
                    accountingStopCounter.inc();
                return response;
            }
            preprocessAccessRequest( nas, request, response, connectionSet );
            int logRecordId = RadiusUtils.insertToLog( setup, moduleId, request, new Date() );
            String state = request.getStringAttribute( -1, 24, null );
            RadiusSession<N, P> session = newRadiusSession( con, nas, request,
                state != null ? new RadiusSession.State( state.getBytes( StandardCharsets.UTF_8 ) ) : null );
            if( session == null )
            {
                authenticationIgnoreCount.inc();
                return null;
            }
            if( authentication( new RadiusListenerWorker<N>(), nas, session, request, response, connectionSet, logRecordId ) == 0 )
            {
                response.setCode( (byte)2 );
                authenticationAcceptCounter.inc();
                if( session.login != null )
                    RadiusUtils.updateLog( setup, moduleId, logRecordId, "lid=?, cid=?", session.login.getId(), session.login.getCid() );
            }
            else
                authenticationRejectCounter.inc();
            RadiusUtils.updateLog( setup, moduleId, logRecordId, "nas_id=?, code=?, response=?", nas.getId(), response.getCode(), response.toString() );
            EventProcessor.getInstance().request( newRadiusAuthenticationEvent( request, response, session, logRecordId ) );
            return response;
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /** Before the module's part of an Access-Request; the stand-in runs no NAS scripts, so nothing is left to do. */
    protected void preprocessAccessRequest( N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet )
    {
    }

    protected void preprocessAccountingRequest( N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet )
    {
    }

    /** The session of a request; null leaves the request without an answer. */
    protected abstract RadiusSession<N, P> newRadiusSession( Connection con, N nas, RadiusPacket request, RadiusSession.State state );

    protected abstract Login getLogin( N nas, RadiusPacket request, RadiusPacket response, Connection con, String userName );

    /** 0 accepts the request; otherwise the result of executeError. */
    protected abstract int authentication( RadiusListenerWorker<?> req, N nas, RadiusSession<N, P> session, RadiusPacket request,
                                           RadiusPacket response, ConnectionSet connectionSet, int logRecordId );

    /** The module's checks of a found login on its contract; 0 or an error code. */
    protected abstract int authorization( RadiusListenerWorker<?> req, N nas, RadiusSession<N, P> radiusSession, RadiusPacket request,
                                          RadiusPacket response, ConnectionSet connectionSet, int logRecordId, ContractManager contrM,
                                          Contract contract, Object login, String userName );

    protected abstract C accounting( RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response,
                                     ConnectionSet connectionSet, Date time )
        throws BGException;

    protected abstract LocalEvent newRadiusAuthenticationEvent( RadiusPacket request, RadiusPacket response, RadiusSession<N, P> radiusSession,
                                                                int logRecordId );

    /**
     * The full authentication: the login (14 when none), its password (2), the login and
     * contract (checkLoginAndContract), the balance against the contract's limit (4), then the
     * module's authorization. The flag is the host's, and this stand-in does not read it.
     */
    protected int authenticationImpl( RadiusListenerWorker<?> req, N nas, RadiusSession<N, P> session, RadiusPacket request,
                                      RadiusPacket response, ConnectionSet connectionSet, int logRecordId, boolean flag )
    {
        Connection con = connectionSet.getConnection();
        Login login = getLogin( nas, request, response, con, session.userName );
        if( login == null )
            return executeError( con, nas, request, response, 0, 0, 14, logRecordId );
        session.login = login;
        ContractManager contrM = new ContractManager( con );
        Contract contract = contrM.getContractById( login.getCid() );
        // packets from text carry their passwords plainly: no secret and authenticator to unhide them with
        int errorCode = session.checkPassword( nas, request, response, login.getPswd(), null, null ) ? checkLoginAndContract( login, contract ) : 2;
        if( errorCode == 0 && new BalanceUtils( con ).getBalance( new Date(), contract ).compareTo( contract.getBalanceLimit() ) < 0 )
            errorCode = 4;
        if( errorCode == 0 )
            errorCode = authorization( req, nas, session, request, response, connectionSet, logRecordId, contrM, contract, login, session.userName );
        return errorCode == 0 ? 0 : executeError( con, nas, request, response, login.getCid(), login.getId(), errorCode, logRecordId );
    }

    /** 0, or 26 when the login is locked, 33 when the contract is missing or not open for the module. */
    protected int checkLoginAndContract( Login login, Contract contract )
    {
        if( !login.getStatus() )
            return 26;
        return contract != null && StatusCache.getInstance().isModuleActiveStatus( moduleId, contract.getStatus() ) ? 0 : 33;
    }

    /** Rejects the request: Access-Reject, and the error with the contract and login in the request's log row; the error code. */
    protected int executeError( Connection con, N nas, RadiusPacket request, RadiusPacket response, int cid, int lid, int errorCode,
                                int logRecordId )
    {
        response.setCode( (byte)3 );
        RadiusUtils.updateLog( setup, moduleId, logRecordId, "cid=?, lid=?, error=?", cid, lid, errorCode );
        return errorCode;
    }

    /** Whether the contract has all the services today. */
    protected boolean checkService( Connection con, int cid, Set<Integer> sids )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM contract_service WHERE cid=? AND sid=?"
            + " AND (date1 IS NULL OR date1<=CURDATE()) AND (date2 IS NULL OR date2>=CURDATE())" ) )
        {
            for( int sid : sids )
            {
                ps.setInt( 1, cid );
                ps.setInt( 2, sid );
                try( ResultSet rs = ps.executeQuery() )
                {
                    if( !rs.next() )
                        return false;
                }
            }
            return true;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** The connections of all NASes. */
    protected List<C> getConnectionList()
    {
        List<C> result = new ArrayList<>();
        for( N nas : nasList.getNasList() )
            result.addAll( nas.connections() );
        return result;
    }

    /** The part of the status every module's server reports: its NASes with their connections. */
    protected void addCommonStatusData( StringBuilder report )
    {
        report.append( "\nNAS: " ).append( nasList.getNasList().size() );
        for( N nas : nasList.getNasList() )
            report.append( "\n  NAS " ).append( nas.getId() ).append( ", connections: " ).append( nas.connections().size() );
    }
}
