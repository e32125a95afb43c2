// Stand-in for the billing host: contract accounts (charges per service and month) and balances.
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.common.TimeUtils;

public class BalanceUtils implements AutoCloseable
{
    private final Connection con;

    public BalanceUtils( Connection con )
    {
        this.con = con;
    }

    @Override
    public void close()
    {
    }

    /** Sets the contract's account of a service for the month of date. */
    public void setContractAccount( int cid, Date date, int sid, float sum )
    {
        Calendar month = TimeUtils.convertDateToCalendar( date );
        execute( "REPLACE INTO contract_account (cid, yy, mm, sid, summa) VALUES (?, ?, ?, ?, ?)",
                 cid, month.get( Calendar.YEAR ), month.get( Calendar.MONTH ) + 1, sid, new BigDecimal( Float.toString( sum ) ) );
    }

    /**
     * Writes the accounts of the month from the cache: the month's accounts of the services in
     * sids are replaced by the cached sums, then the balances of those contracts are set.
     */
    public void setAccount( Connection con, Logger log, Calendar month, ServiceCostCache costCache, String sids,
                            Set<Integer> cids, long userId )
    {
        int yy = month.get( Calendar.YEAR ), mm = month.get( Calendar.MONTH ) + 1;
        if( sids != null && sids.trim().length() > 0 )
            execute( "DELETE FROM contract_account WHERE yy=? AND mm=? AND sid IN (" + sids + ")", yy, mm );
        for( Map.Entry<Integer, Map<Integer, BigDecimal>> contract : costCache.amounts.entrySet() )
        {
            for( Map.Entry<Integer, BigDecimal> service : contract.getValue().entrySet() )
            {
                execute( "REPLACE INTO contract_account (cid, yy, mm, sid, summa) VALUES (?, ?, ?, ?, ?)",
                         contract.getKey(), yy, mm, service.getKey(), service.getValue() );
            }
            setBalanceFromAccount( contract.getKey(), month );
        }
        log.info( "Accounts set for " + costCache.amounts.size() + " contracts" );
    }

    /**
     * Sets the contract's balance of the month: the incoming rest, the month's payments and
     * accounts, and the outgoing rest.
     */
    public void setBalanceFromAccount( int cid, Calendar month )
    {
        Calendar start = TimeUtils.getStartMonth( month );
        Calendar previous = (Calendar)start.clone();
        previous.add( Calendar.DAY_OF_MONTH, -1 );
        int yy = start.get( Calendar.YEAR ), mm = start.get( Calendar.MONTH ) + 1;
        BigDecimal in = getBalance( previous.getTime(), cid );
        BigDecimal payments = sum( "SELECT SUM(summa) FROM contract_payment WHERE cid=? AND YEAR(dt)=? AND MONTH(dt)=?", cid, yy, mm );
        BigDecimal accounts = sum( "SELECT SUM(summa) FROM contract_account WHERE cid=? AND yy=? AND mm=?", cid, yy, mm );
        execute( "REPLACE INTO contract_balance (cid, yy, mm, summa1, summa2, summa3, summa4) VALUES (?, ?, ?, ?, ?, ?, ?)",
                 cid, yy, mm, in, payments, accounts, in.add( payments ).subtract( accounts ) );
    }

    public void setBalanceFromAccount( Contract contract, Calendar month )
    {
        setBalanceFromAccount( contract.getId(), month );
    }

    /** The balance at the end of the month of date: all payments less all accounts up to it. */
    public BigDecimal getBalance( Date date, int cid )
    {
        Calendar month = TimeUtils.convertDateToCalendar( date );
        int yy = month.get( Calendar.YEAR ), mm = month.get( Calendar.MONTH ) + 1;
        BigDecimal payments = sum( "SELECT SUM(summa) FROM contract_payment WHERE cid=? AND (YEAR(dt)<? OR YEAR(dt)=? AND MONTH(dt)<=?)", cid, yy, yy, mm );
        BigDecimal accounts = sum( "SELECT SUM(summa) FROM contract_account WHERE cid=? AND (yy<? OR yy=? AND mm<=?)", cid, yy, yy, mm );
        return payments.subtract( accounts );
    }

    public BigDecimal getBalance( Date date, Contract contract )
    {
        return getBalance( date, contract.getId() );
    }

    private BigDecimal sum( String query, Object... params )
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
                ps.setObject( i + 1, params[i] );
            ResultSet rs = ps.executeQuery();
            BigDecimal result = rs.next() ? rs.getBigDecimal( 1 ) : null;
            return result == null ? BigDecimal.ZERO : result;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    private void execute( String query, Object... params )
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
                ps.setObject( i + 1, params[i] );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
