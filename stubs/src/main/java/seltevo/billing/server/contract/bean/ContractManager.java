// Stand-in for the billing host: contracts, their creation from patterns and their tariff trees.
package seltevo.billing.server.contract.bean;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import seltevo.billing.server.call.Module;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.TariffTreeSet;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;

public class ContractManager implements AutoCloseable
{
    private final Connection con;

    public ContractManager( Connection con )
    {
        this.con = con;
    }

    @Override
    public void close()
    {
    }

    public Contract getContractById( int id )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, status, closesumma, balance_mode FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            if( !rs.next() )
                return null;
            Contract result = new Contract();
            result.setId( rs.getInt( 1 ) );
            result.setTitle( rs.getString( 2 ) );
            result.setStatus( rs.getInt( 3 ) );
            result.setBalanceLimit( rs.getBigDecimal( 4 ) );
            result.setBalanceMode( rs.getInt( 5 ) );
            return result;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Creates a contract from a pattern as the host does: every module is asked first (a check
     * event; its error stops the creation), then the contract is saved and the modules do their
     * part; the events they publish go out after the commit: the request's own when it runs in one,
     * else this method's.
     */
    public Contract createFromPattern( int patternId, String title, Calendar date, String pswd ) throws BGException, SQLException
    {
        ContractPattern pattern;
        try( PreparedStatement ps = con.prepareStatement( "SELECT title, data FROM contract_pattern WHERE id=?" ) )
        {
            ps.setInt( 1, patternId );
            ResultSet rs = ps.executeQuery();
            if( !rs.next() )
                throw new BGMessageException( "Шаблон не найден" );
            pattern = new ContractPattern( patternId, rs.getString( 1 ),
                XMLUtils.parseDocument( new ByteArrayInputStream( rs.getString( 2 ).getBytes( StandardCharsets.UTF_8 ) ) ) );
        }
        ServerContext request = ServerContext.ofRequest( con );
        ServerContext ctx = request != null ? request : new ServerContext( con );
        ContractCreateEvent check = new ContractCreateEvent( 0, 0, pattern, true );
        fire( ctx, check );
        if( check.getError() != null )
            throw new BGMessageException( check.getError() );

        int cid;
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract (title, pswd, date1, pattern_id) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, title == null ? "" : title );
            ps.setString( 2, pswd );
            ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date ) );
            ps.setInt( 4, patternId );
            ps.executeUpdate();
            cid = ServerUtils.lastInsertId( ps );
        }
        if( title == null )
        {
            try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET title=? WHERE id=?" ) )
            {
                ps.setString( 1, pattern.getTitle() + "-" + cid );
                ps.setInt( 2, cid );
                ps.executeUpdate();
            }
        }
        fire( ctx, new ContractCreateEvent( 0, cid, pattern, false ) );
        if( request == null )
            ctx.commit();
        return getContractById( cid );
    }

    private void fire( ServerContext ctx, ContractCreateEvent event ) throws BGException
    {
        for( Map.Entry<Integer, Module> module : ModuleCache.getInstance().getModules().entrySet() )
        {
            try
            {
                module.getValue().moduleAction( ctx, module.getKey(), event );
            }
            catch( Exception e )
            {
                throw new BGException( e );
            }
        }
    }

    /** The module's tariff trees of the contract in force on the day. */
    public TariffTreeSet getTariffTreeSetForDay( int cid, Calendar day, String module, int mid, boolean useCache )
    {
        return getRealtimeTariffTreeSet( cid, day.getTime(), module, mid, useCache );
    }

    public TariffTreeSet getRealtimeTariffTreeSet( int cid, Calendar day, String module, int mid, boolean useCache )
    {
        return getRealtimeTariffTreeSet( cid, day.getTime(), module, mid, useCache );
    }

    /** The contract's tariff trees with their periods (all of them: the set answers by date). */
    public TariffTreeSet getRealtimeTariffTreeSet( int cid, Date day, String module, int mid, boolean useCache )
    {
        TariffTreeSet result = new TariffTreeSet();
        TariffTreeBuilder builder = new TariffTreeBuilder( con );
        try( PreparedStatement ps = con.prepareStatement( "SELECT tree_id, date1, date2 FROM contract_tariff WHERE cid=? ORDER BY pos, id" ) )
        {
            ps.setInt( 1, cid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                TariffModuleTree tree = new TariffModuleTree( module, rs.getInt( 1 ), mid );
                tree.load( builder );
                result.add( tree, rs.getDate( 2 ), rs.getDate( 3 ) );
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        return result;
    }
}
