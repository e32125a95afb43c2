/*
 * Handles one real-time VoIP session. checkRest walks the contract's tariff trees valid at the
 * call's start time to find a per-minute price, turns the balance above the contract limit into a
 * number of permitted seconds, and returns a numeric result code. It leaves that limit in
 * maxSessionTime, which callers read through getMaxSessionTime. createSession later stores the
 * finished session as one row and feeds its zone time and fake cost into the per-login zone
 * caches. Both methods work on the inherited session state, so the getters used by the insert must
 * already hold the session's values.
 */
package seltevo.billing.server.processor.voiceip;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.VoiceTariffConfig;
import seltevo.billing.server.tariff.voice.calc.ItemZoneCostCache;
import seltevo.billing.server.tariff.voice.calc.ItemZoneTrafficCache;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;
import seltevo.billing.server.voiceip.bean.VoiceIpSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.server.CostMapCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Класс сессии реального времени.
 */
public class VoiceIpSessionRealtime extends VoiceIpSession
{
    // максимальное время в сеансе
    private int maxSessionTime = 0;

    /**
     * checkRest stores its computed limit here only when a tree priced the call, even when the
     * limit is zero or negative and the result is 15; otherwise the value stays at its previous
     * setting, 0 by default.
     */
    public void setMaxSessionTime(int maxTime)
    {
        this.maxSessionTime = maxTime;
    }

    public int getMaxSessionTime()
    {
        return maxSessionTime;
    }

    /**
     * Writes one session row, then adds its rounded time and fake cost to the zone caches and
     * stores the generated id. Any failure goes to the caller, so it can tell that no row was
     * written.
     */
    public void createSession(Connection con)
        throws BGException
    {
        // The 21 column names and the 21 placeholders must stay in the same order as the setter
        // calls below, since each call advances pos by one.
        String query = "INSERT INTO " + logSessionTableName +
                "( lid, nas_id, type, h323_id, session_start, session_time, dest_code, min_cost, session_cost, oper_id, " +
                "oper_session_cost, sid, from_number, to_number, lr, cid, dc, round_session_time, oper_round_session_time, " +
                "zone, fake_cost ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int pos = 1;

            // pos starts at 1 because JDBC parameter indexes are one-based.
            ps.setInt( pos++, getLogin().getId() );
            ps.setInt( pos++, getNasId() );
            ps.setInt( pos++, getCallType() );
            ps.setString( pos++, getH323ID() );
            ps.setTimestamp( pos++, TimeUtils.convertCalendarToTimestamp( getStartTime() ) );
            ps.setInt( pos++, getSessionTime() );
            ps.setInt( pos++, getDestCode() );
            ps.setFloat( pos++, getMinuteCost() );
            ps.setBigDecimal( pos++, getSessionCost() );
            ps.setInt( pos++, getOperatorId() );
            ps.setBigDecimal( pos++, getOperSessionCost() );
            ps.setInt( pos++, getServiceId() );
            // A missing calling or called number is stored as "-" rather than SQL NULL.
            ps.setString( pos++, getFromNumber() != null ? getFromNumber() : "-" );
            ps.setString( pos++, getToNumber() != null ? getToNumber() : "-" );
            ps.setInt( pos++, getRequestLogRecordId() );
            ps.setInt( pos++, getContract().getId() );
            ps.setString( pos++, getDisconnectCause() );
            ps.setInt( pos++, getRoundSessionTime() );
            ps.setInt( pos++, getOperRoundSessionTime() );
            ps.setInt( pos++, getZoneCode() );
            ps.setBigDecimal( pos++, getFakeCost() );

            ItemZoneTrafficCache itemZoneTrafficCache = getItemZoneTrafficCache();
            ItemZoneCostCache itemZoneCostCache = getItemZoneCostCache();

            // The caches are updated only after the insert returns, so a failed insert adds
            // nothing to the zone traffic or cost totals.
            ps.executeUpdate();

            itemZoneTrafficCache.addZoneTraffic( login.getId(), getZoneCode(), getRoundSessionTime(), getCallType() );
            itemZoneCostCache.addZoneCost( login.getId(), getZoneCode(), getFakeCost(), getCallType() );

            // The generated id is read from the same connection right after the insert so that it
            // belongs to this row.
            setLogRecordId( ServerUtils.lastInsertId( con ) );
        }
        catch( Exception ex )
        {
            // Any exception, whether from SQL or from the cache calls, reaches the caller wrapped
            // in BGException.
            throw new BGException( ex );
        }
    }

    /** Проверка остатка и расчёт максимального времени сессии.
     * @param con - соединение с БД
     * @param maxTime - максимально возможное время
     * @return код возврата
     */
    public int checkRest(Connection con, int maxTime)
    {
        int errorCode = 0;

        if( logger.isDebugEnabled() )
            addLogDebug( "VoiceIpSessionRealtime checkRest time => " + TimeUtils.format( getStartTime(), "HH:mm:ss" )
                    + "; phone => " + getOpponentStation() + "; serviceID => " + getServiceId() + "; callType => "
                    + getCallType() + "; maxTime => " + maxTime );

        // Only trees valid at the call's start time are tried; with none, pricing is skipped and
        // the method returns 3.
        List<TariffModuleTree> treeList = getContract().getTts().getTreeList( getStartTime().getTime() );
        if( treeList.size() > 0 )
        {
            boolean priceFound = false;
            // destFound starts true and is cleared only when a tree accepts the request and gives
            // a price but no destination; this is what separates result 40 from 11 when no price
            // is found.
            boolean destFound = true;

            ZoneDestFinder zdf = ZoneDestFinder.getZoneFinder( con, mid );
            CostMapCache costMapCache;

            try
            {
                // A failure to load the cost map is logged, and pricing still goes on with null
                // passed to the trees.
                costMapCache = CostMapCache.getInstance(con, mid);
            }
            catch( BGException e )
            {
                costMapCache = null;
                logger.error(e.getMessage(), e);
            }

            for( TariffModuleTree tree : treeList )
            {
                // Each tree gets a fresh request carrying the start time, the dialled number, the
                // service, the call type and the shared finder and cost map.
                TariffRequest tariffRequest = initZonesRange( tree );
                tariffRequest.setRequestParam( "time", getStartTime() );
                tariffRequest.setRequestParam( "phone", getOpponentStation() );
                tariffRequest.setRequestParam( "sid", new Integer( getServiceId() ) );
                tariffRequest.setRequestParam( "call_type", new Integer( getCallType() ) );
                tariffRequest.setRequestParam( "zdf", zdf );
                tariffRequest.setRequestParam( "costMapCache", costMapCache );

                tree.processRequest( tariffRequest );

                Integer destCode = (Integer) tariffRequest.getResponseParam( "dest" );
                Float minCostParam = (Float) tariffRequest.getResponseParam( "min_cost" );
                BigDecimal minCost = null;
                if( minCostParam != null )
                {
                    // new BigDecimal(float) keeps the float's exact binary value before rounding
                    // to cents, so 1.2f becomes 1.2000000476837158203125 and then 1.20.
                    minCost = new BigDecimal( minCostParam.floatValue() ).setScale( 2, RoundingMode.HALF_UP );
                }

                VoiceTariffConfig config = (VoiceTariffConfig) tariffRequest.getResponseParam( "config" );

                Integer zone = (Integer) tariffRequest.getResponseParam( "zone" );

                // A tree counts only if it accepted the request and returned both a destination
                // and a price; the zone is optional and kept only when present.
                if( tariffRequest.wasAccepted() && destCode != null && minCost != null )
                {
                    destFound = true;
                    setDestCode( destCode );
                    setMinuteCost( minCost.floatValue() );
                    if( zone != null )
                        setZoneCode( zone );
                    if( minCost != null && destCode != null )
                    {
                        if( logger.isDebugEnabled() )
                            addLogDebug( "destCode => " + destCode.intValue() + "; minuteCost => " + minCost.toString() );
                        Contract contract = getContract();
                        // A negative minute price is treated as free.
                        if( minCost.compareTo( BigDecimal.ZERO ) < 0 )
                        {
                            minCost = BigDecimal.ZERO.setScale( 2 );
                        }
                        int time = 0;
                        // Per-second price to five decimals: 1.20 per minute gives 1.20 / 60 =
                        // 0.02000.
                        BigDecimal tariff = minCost.divide( new BigDecimal( 60 ), 5, RoundingMode.HALF_UP );

                        // если стоимость 0 или меньше - время ограничено только maxTime
                        if( minCost.compareTo( BigDecimal.ZERO ) < 1 )
                        {
                            time = maxTime;
                        }
                        else
                        {
                            try( BalanceUtils bu = new BalanceUtils( con ) )
                            {
                                // Money available is the balance at the start time minus the
                                // contract's balance limit; with a balance of 10.00 and a limit of
                                // 0 the call may spend 10.00.
                                BigDecimal summa = bu.getBalance( getStartTime().getTime(), contract.getId() )
                                        .subtract( contract.getBalanceLimit() );

                                if( logger.isDebugEnabled() )
                                    addLogDebug( "balance => " + summa.toString() );

                                // Seconds affordable, rounded half up and capped at maxTime: 10.00
                                // / 0.02000 = 500, cut to 300 if maxTime is 300; a balance below
                                // the limit gives a negative count.
                                time = summa.divide( tariff, 0, RoundingMode.HALF_UP ).intValue();
                                if( time > maxTime )
                                {
                                    time = maxTime;
                                }
                            }
                        }
                        if( logger.isDebugEnabled() )
                        {
                            BigDecimal summa = tariff.multiply( new BigDecimal( time ) );
                            addLogDebug( "time => " + time + "; summa => " + summa.toString() );
                        }

                        if( config != null && config.isUseForAuth() )
                        {
                            if( logger.isDebugEnabled() )
                                addLogDebug( "Use config " + config.toString() );
                            // When the tariff config is marked for authorization, the time is cut
                            // down to a whole number of quanta chosen for that time; with quantum
                            // 60, 500 seconds becomes 480.
                            int quantum = config.getRoundQuantum( time );
                            time = ( time / quantum ) * quantum;
                            if( logger.isDebugEnabled() )
                                addLogDebug( "quantum=" + quantum + "; time after=" + time );
                        }

                        // Zero or negative time, for example from a balance under the limit or
                        // from rounding down to quanta, yields result 15 but still counts as a
                        // found price, which ends the tree loop.
                        if( time <= 0 )
                        {
                            errorCode = 15;
                        }
                        priceFound = true;
                        setMaxSessionTime( time );
                    }
                }
                else
                {
                    // An accepted request that has a price but no destination marks the
                    // destination as not found.
                    if( tariffRequest.wasAccepted() && minCost != null && destCode == null )
                    {
                        destFound = false;
                    }
                    if( logger.isDebugEnabled() )
                        addLogDebug( tariffRequest.toString() );
                }

                // A prefix_deny response ends the search with result 32 whether or not a price was
                // found, replacing a 15 set by the same tree.
                if( tariffRequest.getResponseParam( "prefix_deny" ) != null )
                {
                    priceFound = true;
                    errorCode = 32;
                }

                // The first tree that prices or denies the call decides the result; later trees
                // are not consulted.
                if( priceFound )
                {
                    break;
                }
            }
            // When no tree priced the call, 40 is returned if some tree gave a price without a
            // destination, otherwise 11.
            if( !priceFound )
            {
                if( !destFound )
                {
                    errorCode = 40;
                }
                else
                {
                    errorCode = 11;
                }
            }
        }
        else
        {
            errorCode = 3;
        }

        if( logger.isDebugEnabled() )
            addLogDebug( "errorCode => " + errorCode );

        return errorCode;
    }

    /**
     * Reports only this session's service id, as a one-element set.
     */
    public Set<Integer> getServices()
    {
        Set<Integer> result = new HashSet<>();
        result.add( getServiceId() );
        return result;
    }
}
