/*
 * A voice-over-IP call session that finds the tariff price for a call and works out its rounded
 * duration and cost. It also defines and upgrades the per-period log table that stores those
 * results. calculate tries the contract's tariff trees for the start time, in order. Each tree
 * first gets a "reset" request, and the zone sets it reports are turned into parameters of a fresh
 * request through the zone traffic and cost caches. The tree then prices that request, and the
 * first tree that accepts supplies the minute price, destination and zone. config then rounds the
 * time, applies any cost addition and rounds the cost, once for the client price and, if one is
 * returned, once for the operator price. getOperatorPrefixCostTable runs the same request pipeline
 * to price one prefix for every contract matching a group mask.
 */
package seltevo.billing.server.voiceip.bean;

import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.tariff.CostAdditionTariffTreeNode;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.tariff.VoiceTariffConfig;
import seltevo.billing.server.tariff.voice.calc.ItemZoneCostCache;
import seltevo.billing.server.tariff.voice.calc.ItemZoneTrafficCache;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFindRequest;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.server.CostMapCache;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Call parameters are set through setters and the inherited fields before calculate runs, and the
 * results are read back through getters. startTime, login, mid, logger and the number fields are
 * not declared here, so they are inherited from Session.
 */
public class VoiceIpSession extends Session
{
    /**
     * -1 means unset; calculate refuses to price a session whose service id is negative.
     */
    private int serviceID = -1;
    /**
     * Non-zero results of calculate. A result of 0 means a tree accepted the call and prices were
     * filled in.
     */
    public static final int TREE_NOT_FOUND = 1;
    public static final int PRICE_NOT_FOUND = 2;
    /**
     * Call direction values. The same constants are passed as the type to the zone caches,
     * alongside -1 for the key that carries no direction suffix.
     */
    public static final int OUTGOING_CALL = 1;
    public static final int INCOMING_CALL = 2;
    /**
     * -1 means unset and is rejected by calculate. getOpponentStation and needTarification treat
     * every value other than OUTGOING_CALL as incoming.
     */
    private int callType = -1;

    // время сессии в секундах
    private int sessionTime = -1;

    /**
     * Replaced by calculate with the tree's price plus any per-minute addition applied in config.
     */
    private float minuteCost = 0.0f;
    /**
     * Stays -1 until a tree accepts the call in calculate.
     */
    private int destCode = -1;
    /**
     * Only overwritten when the accepting tree also returns a zone; otherwise it keeps its
     * previous value.
     */
    private int zoneCode = -1;

    private String disconnectCause;

    private String h323ID;

    /**
     * calculate seeds this with the raw sessionTime and then replaces it with the value rounded by
     * the tariff config.
     */
    private int roundSessionTime = 0;
    // стоимость звонка за всю сессию
    private BigDecimal sessionCost = BigDecimal.ZERO;
    /**
     * Passed to every tree request under "operatorId". It is stored in oper_id, whose column
     * default is 0.
     */
    private int operatorId;
    /**
     * The operator's rounded time and cost stay 0 unless the accepting tree returns an
     * "opermin_cost".
     */
    private int operRoundSessionTime = 0;
    private BigDecimal operSessionCost = BigDecimal.ZERO;
    // Стоимость звонка без учета остатка за период
    private BigDecimal fakeCost = BigDecimal.ZERO;

    /**
     * Кеш трафика по зонам
     */
    private ItemZoneTrafficCache itemZoneTrafficCache;

    /**
     * Кеш стоимости по зонам
     */
    private ItemZoneCostCache itemZoneCostCache;

    /**
     * Must be set before calculate whenever a tree reports a zone_set, because getZoneTraffic
     * reads this cache with no null check.
     */
    public void setItemZoneTrafficCache(ItemZoneTrafficCache itemZoneTrafficCache)
    {
        this.itemZoneTrafficCache = itemZoneTrafficCache;
    }

    /**
     * Must be set before calculate whenever a tree reports a zone_cost_set, because getZoneCost
     * reads this cache with no null check.
     */
    public void setItemZoneCostCache(ItemZoneCostCache itemZoneCostCache)
    {
        this.itemZoneCostCache = itemZoneCostCache;
    }

    public int getSessionTime() {
        return sessionTime;
    }

    /**
     * Duration in seconds. It has to be set before calculate, since it is the starting point for
     * every rounding step.
     */
    public void setSessionTime(int sessionTime) {
        this.sessionTime = sessionTime;
    }


    public int getCallType() {
        return callType;
    }

    public void setCallType(int val) {
        callType = val;
    }

    public void setServiceId(int val) {
        serviceID = val;
    }

    public int getServiceId() {
        return serviceID;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * Runs the Session checks first, then builds the CREATE TABLE text for this module's log
     * table. The column list has to stay in step with addColumns and with what is written to the
     * table. dc is the only column that allows NULL.
     */
    @Override
    public void checkAndCreateTables( Connection con, DefaultServerSetup setup )
    {
        super.checkAndCreateTables( con, setup );
        String query = "CREATE TABLE "+logSessionTableName+ " ( " +
                "id INT auto_increment PRIMARY KEY, " +
                "type INT NOT NULL, " +
                "nas_id INT NOT NULL, " +
                "lid INT NOT NULL, " +
                "cid INT NOT NULL, " +
                "session_start DATETIME NOT NULL, " +
                "session_time INT NOT NULL, " +
                "round_session_time INT NOT NULL, " +
                "from_number CHAR(24) NOT NULL, " +
                "to_number CHAR(24) NOT NULL, " +
                "dest_code INT NOT NULL," +
                "zone INT NOT NULL, " +
                "min_cost FLOAT(10, 5) NOT NULL, " +
                "session_cost DECIMAL(10, 5) NOT NULL, " +
                "oper_id INT NOT NULL DEFAULT 0, " +
                "oper_round_session_time INT NOT NULL DEFAULT 0, "+
                "oper_session_cost DECIMAL(10, 5) NOT NULL DEFAULT 0, " +
                "sid INT NOT NULL, " +
                "h323_id CHAR(40) NOT NULL, " +
                "dc CHAR(4)," +
                "lr INT NOT NULL, " +
                "fake_cost DECIMAL(10, 5) NOT NULL DEFAULT 0," +

                "KEY nas (nas_id)," +
                "KEY lid (lid)," +
                "KEY zone (zone), " +
                "KEY cid_sid( cid, sid )," +
                "KEY oper_id (oper_id), " +
                "KEY session_start(session_start) )";

        // The statement is handed to the setup helper rather than executed here, so the setup
        // helper decides whether a periodic table under this name is actually created.
        setup.checkAndCreatePeriodicTableName(con, logSessionTableName, query);
    }

    /**
     * Brings an older log table up to the current schema by adding each missing column one at a
     * time. A failure partway through is passed to the caller.
     */
    public final static void addColumns( Connection con, String tableName )
        throws SQLException
    {
        // One Statement is reused for every ALTER, and try-with-resources closes it even when an
        // ALTER fails.
        try (Statement st = con.createStatement())
        {
            // The zone column and its index are added together, so a table that already has the
            // column is assumed to have the index too.
            if (!ServerUtils.columnExist(con, tableName, "zone"))
            {
                st.executeUpdate( "ALTER TABLE "+tableName+" ADD zone INT NOT NULL" );
                st.executeUpdate( "ALTER TABLE "+tableName+" ADD KEY zone(zone)" );
            }

            if (!ServerUtils.columnExist(con, tableName, "round_session_time"))
            {
                st.executeUpdate( "ALTER TABLE "+tableName+" ADD round_session_time INT NOT NULL" );
            }

            if (!ServerUtils.columnExist(con, tableName, "oper_round_session_time"))
            {
                st.executeUpdate( "ALTER TABLE "+tableName+" ADD oper_round_session_time INT NOT NULL DEFAULT 0" );
            }
            if (!ServerUtils.columnExist(con, tableName, "oper_session_cost"))
            {
                st.executeUpdate( "ALTER TABLE "+tableName+" ADD oper_session_cost DECIMAL(10, 5) NOT NULL DEFAULT 0" );
            }
            if (!ServerUtils.columnExist(con, tableName, "oper_id"))
            {
                // The column and its index are added in one ALTER, so neither can exist without
                // the other.
                st.executeUpdate( "ALTER TABLE "+tableName+" ADD COLUMN oper_id INT NOT NULL DEFAULT 0, "+
                        "ADD KEY oper_id (oper_id)" );
            }
            if (!ServerUtils.columnExist(con, tableName, "fake_cost"))
            {
                st.executeUpdate( "ALTER TABLE "+tableName+" ADD COLUMN fake_cost DECIMAL(10, 5) NOT NULL DEFAULT 0" );
            }
        }
    }

    /**
     * Производит расчет стоимости минуты и сессии, а также нахождение направления
     *
     * @param con объект подключения к базе данных
     *
     * @return 0 - цены и направление найдены;<br> 1 - дерево тарифов не найдено;<br> 2 - расценка не найдена
     */
    public int calculate(Connection con)
    {
        // Same as the two-argument form, with no trace builder.
        return calculate(con, null);
    }

    /**
     * Производит расчет стоимости минуты и сессии, а также нахождение направления
     *
     * @param con объект подключения к базе данных
     * @param trace трассировка расчета сессии
     *
     * @return 0 - цены и направление найдены;<br> 1 - дерево тарифов не найдено;<br> 2 - расценка не найдена
     */
    public int calculate(Connection con, StringBuilder trace)
    {
        int errorCode = 0;
        // All four inputs are needed to build a tariff request. getOpponentStation returns null
        // when the login's tariff type selects neither number, so that case is also caught here.
        if( getServiceId() < 0 ||
            getStartTime() == null ||
            getCallType() < 0 ||
            getOpponentStation() == null)
        {
            logger.warn("Error in params VoipSession.calculateSession() "+
                "[serviceId="+getServiceId()+
                "; startTime="+TimeUtils.format(getStartTime(), "dd.MM.yyyy HH:mm:ss") +
                "; callType="+getCallType()+
                "; opponentStation="+getOpponentStation()+
                "; fromNumber="+getFromNumber()+"]"
            );
            errorCode = 0;
        } else {
            addLogDebug("VoiceIpSession calculate");
            // The tree list comes from the contract's tariff set, evaluated at the session start
            // instant.
            List<TariffModuleTree> treeList = getContract().getTts().getTreeList( getStartTime().getTime() );
            if( treeList.size() == 0 )
            {
                errorCode = TREE_NOT_FOUND;
            }
            else {
                // The result stays PRICE_NOT_FOUND unless some tree accepts the call below.
                errorCode = PRICE_NOT_FOUND;
                // начинаем перебирать все деревья в поисках дерева где нашелся тариф
                ZoneDestFinder zdf = ZoneDestFinder.getZoneFinder(con, mid);
                // The cost map is fetched once and shared by every tree. If fetching fails, the
                // error is logged and null is passed, so pricing still goes ahead without it.
                CostMapCache costMapCache;
                try
                {
                    costMapCache = CostMapCache.getInstance(con, mid);
                }
                catch( BGException e )
                {
                    costMapCache = null;
                    logger.error(e.getMessage(), e);
                }
                // Trees are tried in list order, and the first one that accepts ends the loop.
                for( Iterator<TariffModuleTree> ti = treeList.iterator(); ti.hasNext(); )
                {
                    TariffModuleTree tree = ti.next();
                    // The request returned already carries the zone traffic, zone cost and "part"
                    // parameters; the call-specific parameters are added below.
                    TariffRequest req = initZonesRange(tree);
                    req.setRequestParam("module", "voiceip");
                    req.setRequestParam("mid", mid);
                    req.setRequestParam("con", con);
                    req.setRequestParam("time", getStartTime());
                    req.setRequestParam("phone", getOpponentStation());
                    req.setRequestParam("sid", new Integer(getServiceId()));
                    req.setRequestParam("call_type", new Integer(getCallType()));
                    req.setRequestParam("zdf", zdf);
                    req.setRequestParam("costMapCache", costMapCache);
                    req.setRequestParam("operatorId", getOperatorId());
                    // Processing fills in the response parameters read next, and decides whether
                    // wasAccepted reports true.
                    tree.processRequest( req );

                    Integer destCode = (Integer)req.getResponseParam("dest");
                    Float minCost = (Float)req.getResponseParam("min_cost");
                    Float operMinCost = (Float) req.getResponseParam("opermin_cost");
                    Integer zoneId = (Integer)req.getResponseParam("zone");
                    // A tree counts only if it accepted the call and returned both a minute price
                    // and a destination; otherwise the next tree is tried.
                    if( req.wasAccepted() && minCost!=null && destCode!=null )
                    {
                        if( zoneId!=null )
                            this.zoneCode = zoneId;

                        this.minuteCost = minCost.floatValue();
                        this.destCode = destCode.intValue();
                        // Rounding starts from the raw duration. config changes only the Cost
                        // copy, so this field still holds the raw duration when the operator cost
                        // is built.
                        this.roundSessionTime = this.sessionTime;
                        // The sessionCost passed in is never kept, because config replaces
                        // cost.sessionCost on every path that returns.
                        Cost clientCost = new Cost(this.roundSessionTime, this.minuteCost, this.sessionCost);
                        {
                            config( (VoiceTariffConfig)req.getResponseParam("config"),
                                (CostAdditionTariffTreeNode)req.getResponseParam("cost_addition"),
                                clientCost);
                        }
                        // The operator price goes through the same config routine with its own
                        // config and cost addition. It starts from the same raw duration as the
                        // client price.
                        if( operMinCost != null ) {
                            Cost operCost = new Cost(this.roundSessionTime,
                                operMinCost.floatValue(),
                                this.sessionCost);
                            config( (VoiceTariffConfig) req.getResponseParam("operconfig"),
                                (CostAdditionTariffTreeNode) req.getResponseParam("opercost_addition"),
                                operCost);
                            this.operSessionCost = operCost.sessionCost;
                            this.operRoundSessionTime = operCost.roundSessionTime;
                        }

                        // The client results are copied back only after the operator pass, so both
                        // passes read the same raw values.
                        this.minuteCost = clientCost.minuteCost;
                        this.sessionCost = clientCost.sessionCost;
                        this.roundSessionTime = clientCost.roundSessionTime;
                        // fakeCost keeps the full client cost before any period remainder is
                        // subtracted.
                        this.fakeCost = clientCost.sessionCost;

                        // Получаем остаток за период по данному тарифу
                        BigDecimal costPeriodRemain = (BigDecimal)req.getResponseParam( "cost_period_remain" );
                        // The remainder is subtracted and the result is floored at zero. For
                        // example, a cost of 3.50 with a remainder of 2.00 gives 1.50; with a
                        // remainder of 5.00 it gives -1.50, which becomes 0.
                        if (costPeriodRemain != null)
                        {
                            BigDecimal cost = fakeCost.subtract( costPeriodRemain );
                            sessionCost = (cost.compareTo(BigDecimal.ZERO) <= 0) ? BigDecimal.ZERO : cost;
                        }

                        if (logger.isDebugEnabled()) {
                            addLogDebug("minuteCost => " + this.minuteCost + "; destCode => " + this.destCode +
                                    "; zoneCode => " + this.zoneCode + "; roundSessionTime => " +
                                    this.roundSessionTime + "; fakeCost => " + this.fakeCost + "; sessionCost => " + this.sessionCost);
                        }

                        // Success ends the search; later trees are not consulted.
                        errorCode = 0;
                        break;
                    }
                }
            }
            if (logger.isDebugEnabled()) {
                addLogDebug("errorCode => " + errorCode);
            }
        }
        return errorCode;
    }

    /**
     * A mutable holder, so one config routine can price the client and the operator independently
     * and hand back all three values.
     */
    class Cost {
        public Cost(int roundSessionTime, float minuteCost, BigDecimal sessionCost) {
            this.roundSessionTime = roundSessionTime;
            this.minuteCost = minuteCost;
            this.sessionCost = sessionCost;
        }
        int roundSessionTime;
        float minuteCost;
        BigDecimal sessionCost;
    }

    /**
     * Steps run in this order: round the duration, compute the cost with any addition, then round
     * the cost. For example, if the config rounds 95 s to 120 s at 1.5 per minute, the cost is
     * 120/60*1.5 = 3.0. A subject 1 addition of 0.5 gives 2.0*2.0 = 4.0, and a subject 2 addition
     * of 0.5 gives 3.0+0.5 = 3.5.
     */
    private void config(VoiceTariffConfig config, CostAdditionTariffTreeNode costAddition,
        Cost cost)
    {
        if( config != null )
        {
            if (logger.isDebugEnabled()) {
                addLogDebug("Use config: " + config.toString());
                addLogDebug("sessionTime before => " + cost.roundSessionTime);
            }
            // The duration is rounded before any cost is derived, so every cost below uses the
            // rounded seconds.
            cost.roundSessionTime = config.getRoundTime( cost.roundSessionTime );
            if (logger.isDebugEnabled()) {
                addLogDebug("sessionTime after => " + cost.roundSessionTime);
            }
        }

        if( costAddition != null )
        {
            // Subject 1 raises the minute price, subject 2 adds a flat amount to the session cost,
            // and any other subject throws, which aborts calculate.
            switch( costAddition.getSubject() )
            {
                // надбавка к стоимости минуты
                case 1:
                    cost.minuteCost += costAddition.getValue();
                    // The cost is built from a float product, so the BigDecimal carries that
                    // float's binary expansion until roundCost trims it.
                    cost.sessionCost = new BigDecimal( (cost.roundSessionTime/60f) * cost.minuteCost );
                    if (logger.isDebugEnabled())
                        logger.debug("Cost addition: minuteCost "+costAddition.getValue());
                    break;
                // надбавка к стоимости сессии
                case 2:
                    cost.sessionCost = new BigDecimal( (cost.roundSessionTime/60f) * cost.minuteCost );
                    cost.sessionCost = cost.sessionCost.add( new BigDecimal(costAddition.getValue()) );
                    if (logger.isDebugEnabled())
                        logger.debug("Cost addition: sessionCost "+costAddition.getValue());
                    break;
                default:
                    throw new RuntimeException();
            }
        } else {
            // With no addition, the cost is simply the rounded minutes times the minute price.
            cost.sessionCost = new BigDecimal( (cost.roundSessionTime/60f) * cost.minuteCost );
        }

        if( config != null )
        {
            if (logger.isDebugEnabled()) {
                addLogDebug("Round session cost by config, before: " + cost.sessionCost.toPlainString());
            }
            // The 5 passed here matches the five fractional digits that the cost columns store.
            cost.sessionCost = config.roundCost( cost.sessionCost, 5 );
            if (logger.isDebugEnabled()) {
                addLogDebug("After round: " + cost.sessionCost.toPlainString());
            }
        }
    }

    /**
     * Готовит запрос к дереву тарифа с трафиком и стоимостью по номерным зонам.
     *
     * @param tree дерево тарифа, из которого берутся номерные зоны
     */
    protected TariffRequest initZonesRange(TariffModuleTree tree)
    {
        // The first request carries only time, sid and "reset", so that the tree reports which
        // number zones it needs traffic and cost for.
        TariffRequest req = new TariffRequest();
        req.setRequestParam( "time", getStartTime() );
        req.setRequestParam( "sid", new Integer(getServiceId()) );
        req.setRequestParam( "action", "reset" );
        tree.processRequest(req);

        // A fresh request is returned, so the reset parameters never reach the pricing pass.
        TariffRequest reqnew = new TariffRequest();

        // Both helpers set "part" from the same inputs, so the second write stores the same value.
        initZonesTrafficRange(reqnew, req);
        initZonesCostRange(reqnew, req);

        return reqnew;
    }

    /**
     * For each zone, three keys are written: all directions, incoming and outgoing. For example,
     * zone 7 gives zone_traf_7, zone_traf_in_7 and zone_traf_out_7. "part" is the fraction that
     * TimeUtils.getPart returns for the login's date range against the month of the start time.
     */
    private void initZonesTrafficRange(TariffRequest reqnew, TariffRequest req)
    {
        Set<?> zoneSet = (Set<?>)req.getResponseParam( "zone_set" );
        if( zoneSet != null )
        {
            Calendar startMonth = TimeUtils.getStartMonth( getStartTime() );
            Calendar endMonth = TimeUtils.getEndMonth( getStartTime() );

            float part = TimeUtils.getPart(
                TimeUtils.convertDateToCalendar( login.getDate1() ),
                TimeUtils.convertDateToCalendar( login.getDate2() ),
                startMonth,	endMonth );
            reqnew.setRequestParam( "part", part );
            Object[] array = zoneSet.toArray();
            for( int i=0 ; i<array.length ; i++ )
            {
                // The elements of the zone set are cast to Integer.
                Integer zoneId = (Integer)array[i];
                // поиск входящего и исходящего трафика по установленным номерным зонам
                reqnew.setRequestParam( "zone_traf_"+zoneId, getZoneTraffic(zoneId, -1));
                reqnew.setRequestParam( "zone_traf_in_"+zoneId, getZoneTraffic(zoneId, INCOMING_CALL));
                reqnew.setRequestParam( "zone_traf_out_"+zoneId, getZoneTraffic(zoneId, OUTGOING_CALL));
            }
        }
     }

    /**
     * Возвращает значение трафика по зоне.
     *
     * @param zoneId
     * @param type
     * @return значение трафика ( 0 - если значение не найдено )
     */
    private Integer getZoneTraffic(int zoneId, int type)
    {
        // The cache lookup is keyed by login id, zone and direction type. A missing entry becomes
        // 0, so the tree always receives a number.
        Integer traffic = itemZoneTrafficCache.getZoneTraffic(login.getId(), zoneId, type);
        if (traffic == null)
        {
            traffic = 0;
        }

        return traffic;
    }

    /**
     * Mirrors initZonesTrafficRange for costs, using zone_cost_set and the zone_cost_ key
     * prefixes.
     */
    private void initZonesCostRange(TariffRequest reqnew, TariffRequest req)
    {
        Set<?> zoneSet = (Set<?>)req.getResponseParam( "zone_cost_set" );
        if( zoneSet != null )
        {
            Calendar startMonth = TimeUtils.getStartMonth( getStartTime() );
            Calendar endMonth = TimeUtils.getEndMonth( getStartTime() );

            float part = TimeUtils.getPart(
                TimeUtils.convertDateToCalendar( login.getDate1() ),
                TimeUtils.convertDateToCalendar( login.getDate2() ),
                startMonth,	endMonth );
            reqnew.setRequestParam( "part", part );
            Object[] array = zoneSet.toArray();
            for( int i=0 ; i<array.length ; i++ )
            {
                Integer zoneId = (Integer)array[i];
                // поиск входящей и исходящей стоимости по установленным номерным зонам
                reqnew.setRequestParam( "zone_cost_"+zoneId, getZoneCost(zoneId, -1));
                reqnew.setRequestParam( "zone_cost_in_"+zoneId, getZoneCost(zoneId, INCOMING_CALL));
                reqnew.setRequestParam( "zone_cost_out_"+zoneId, getZoneCost(zoneId, OUTGOING_CALL));
            }
        }
    }

    /**
     * Возвращает значение стоимости по зоне.
     *
     * @param zoneId
     * @param type
     * @return значение стоимости ( 0 - если значение не найдено )
     */
    private BigDecimal getZoneCost(int zoneId, int type)
    {
        // A missing cost becomes BigDecimal.ZERO, so the tree never receives null for a listed
        // zone.
        BigDecimal cost = itemZoneCostCache.getZoneCost(login.getId(), zoneId, type);
        if (cost == null)
        {
            cost = BigDecimal.ZERO;
        }

        return cost;
    }

    /**
     * @return номер для поиска дерева тарифов
     */
    public String getOpponentStation()
    {
        // The login's tariff type for this direction picks the number: TM_BY_CALLED_ID gives the
        // called number, TM_BY_CALLING_ID gives the calling number, and any other type gives null.
        // The initial value is always overwritten by the branch below.
        String tariff_station = null;
        // 2 - номер оппонента, 1 - свой номер
        int tariffType = VoiceIpLogin.TM_BY_CALLED_ID;
        // Any call type other than OUTGOING_CALL, including the unset -1, uses the login's
        // incoming tariff type.
        if( callType == OUTGOING_CALL )
            tariffType = ((VoiceIpLogin)getLogin()).getOutTariffType();
        else
            tariffType = ((VoiceIpLogin)getLogin()).getInTariffType();

        if( tariffType == VoiceIpLogin.TM_BY_CALLED_ID ) {
            tariff_station = getToNumber();
        } else if( tariffType == VoiceIpLogin.TM_BY_CALLING_ID ) {
            tariff_station = getFromNumber();
        } else {
            tariff_station = null;
        }

        return tariff_station;
    }

    /**
     * @return флаг, указывающий на необходимость тарифицировать звонок
     */
    public boolean needTarification()
    {
        // Returns false only when the tariff type for this direction is TM_NO_TARIFICATION. As in
        // getOpponentStation, a non-outgoing call reads the incoming type.
        boolean result = false;
        // 0 - не тарифицировать
        if( getCallType() == OUTGOING_CALL ) {
            result = ((VoiceIpLogin)getLogin()).getOutTariffType() != VoiceIpLogin.TM_NO_TARIFICATION;
        } else {
            result = ((VoiceIpLogin)getLogin()).getInTariffType() != VoiceIpLogin.TM_NO_TARIFICATION;
        }

        return result;
    }
        public String getDisconnectCause() {
                return this.disconnectCause;
        }
        public void setDisconnectCause(String val) {
                this.disconnectCause = val;
        }
        public String getH323ID() {
                return this.h323ID;
        }
        public void setH323ID(String val) {
                this.h323ID = val;
        }
        /**
         * After a successful calculate this holds the minute price, including any per-minute
         * addition.
         */
        public float getMinuteCost() {
                return this.minuteCost;
        }
        public void setMinuteCost(float val) {
                this.minuteCost = val;
        }
        public int getDestCode() {
                return this.destCode;
        }
        public void setDestCode(int val) {
                this.destCode = val;
        }
    /**
     * After calculate this is the cost left once the period remainder is taken off; the full cost
     * is in getFakeCost.
     */
    public BigDecimal getSessionCost() {
        return this.sessionCost;
    }
     public BigDecimal getOperSessionCost() {
        return this.operSessionCost;
    }

    public void setSessionCost(BigDecimal cost) {
       this.sessionCost = cost;
    }
    @Override
    public String toString() {
        // This builds a single-line description for logs and debugging from the inherited identity
        // fields and the calculated prices.
        StringBuffer out = new StringBuffer();
        out.append(";Тип звонка ( 1 - исх, 2 - вх ) => ");
        out.append(callType);
        out.append(";С номера/на номер => ");
        out.append(fromNumber);
        out.append(" / ");
        out.append(toNumber);
        out.append(";Время начала => ");
        out.append(TimeUtils.format(startTime, "dd.MM.yyyy HH:mm:ss"));
        out.append(";ID => ");
        out.append(logRecordId);
        out.append("; dest => ");
        out.append(destCode);
        out.append("; min_cost => ");
        out.append(minuteCost);
        out.append("; session_cost => ");
        out.append(sessionCost);

        return out.toString();
    }

    public int getRoundSessionTime() {
        return roundSessionTime;
    }

    public int getOperRoundSessionTime() {
        return operRoundSessionTime;
    }

    public void setRoundSessionTime(int roundSessionTime) {
        this.roundSessionTime = roundSessionTime;
    }

    public int getZoneCode() {
        return zoneCode;
    }

    public void setZoneCode(int zoneCode) {
        this.zoneCode = zoneCode;
    }

    public ItemZoneTrafficCache getItemZoneTrafficCache()
    {
        return itemZoneTrafficCache;
    }

    public ItemZoneCostCache getItemZoneCostCache()
    {
        return itemZoneCostCache;
    }

    /**
     * Возвращает таблицу операторов с их стоимостью разговора по префиксу.
     *
     * @param prefix префикс, для которого ищутся операторы и их стоимость разговора
     */
    public List<VoiceIpOperatorPrefixCost> getOperatorPrefixCostTable(final Connection con,
        final seltevo.billing.server.call.bean.VoiceUtils vu, final String prefix, final long gr, final int serviceId, final int callType)
        throws SQLException
    {
        // Holds at most one entry per contract, because the tree loop below stops at the first
        // tree that accepts.
        List<VoiceIpOperatorPrefixCost> result = new ArrayList<VoiceIpOperatorPrefixCost>();
        // A contract is selected when its group bits share any bit with the mask. For example, a
        // mask of 6 selects a contract with gr 4 (6&4=4) but not one with gr 1 (6&1=0).
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, comment FROM contract WHERE (gr&?)>0"))
        {
            ps.setLong(1, gr);
            ResultSet rs = ps.executeQuery();

            ContractManager cm = new ContractManager(con);

            // These lines replace this session's start time, service id, both caches and login
            // with fresh ones. initZonesRange and the zone lookups then run for the current moment
            // against a new, empty login, and a session used here loses those earlier values.
            Calendar now = new GregorianCalendar();
            this.startTime = now;
            this.serviceID = serviceId;
            itemZoneTrafficCache = new ItemZoneTrafficCache(logger);
            itemZoneCostCache = new ItemZoneCostCache(logger);
            login = new VoiceIpLogin();


            while (rs.next()) {
                final int cid = rs.getInt(1);
                final String contractTitle = rs.getString(2)+" ("+rs.getString(3)+")";
                // Each contract's voiceip tariff set is resolved for the current day.
                TariffTreeSet tariffSet = cm.getTariffTreeSetForDay(cid, now, "voiceip", mid, false);
                List<TariffModuleTree> treeList = tariffSet.getTreeList(now.getTime());
                if( treeList.size() > 0 ) {
                     for(TariffModuleTree tree : treeList) {
                        TariffRequest req = initZonesRange(tree);
                        req.setRequestParam("module", "voiceip");
                        req.setRequestParam("mid", mid);
                        req.setRequestParam("con", con);
                        req.setRequestParam("time", now);
                        req.setRequestParam("phone", prefix);
                        req.setRequestParam("sid", serviceId);
                        req.setRequestParam("call_type", callType);
                        // Unlike calculate, the zone finder and cost map are fetched again for
                        // every tree.
                        req.setRequestParam("zdf", ZoneDestFinder.getZoneFinder(con, mid));
                        req.setRequestParam("operatorId", getOperatorId());
                        CostMapCache costMapCache;
                        try
                        {
                            costMapCache = CostMapCache.getInstance(con, mid);
                        }
                        catch( BGException e )
                        {
                            costMapCache = null;
                            logger.error(e.getMessage(), e);
                        }
                        req.setRequestParam("costMapCache", costMapCache);
                        tree.processRequest(req);

                        Integer destCode = (Integer)req.getResponseParam("dest");
                        Float minCost = (Float)req.getResponseParam("min_cost");
                        if( req.wasAccepted() && minCost!=null && destCode!=null )
                        {
                            // "phone_rest" and "zone_dest_find_request" are read from the request
                            // parameters, not the response, so they must have been stored there
                            // while the tree processed the request.
                            String rest = (String)req.getRequestParam("phone_rest");
                            ZoneDestFindRequest destFindReq = (ZoneDestFindRequest)req.getRequestParam("zone_dest_find_request");
                            int relevance = req.getRelevance();

                            String resultPrefix;
                            // The matched prefix is recovered from the first available source: the
                            // unmatched phone tail, then the request relevance, then the
                            // destination finder relevance, and otherwise the whole prefix. For
                            // example, with prefix "74951" and rest "1", the first
                            // 74951.length-1 = 4 characters give "7495".
                            if( rest != null)
                            {
                                resultPrefix = prefix.substring(0, prefix.length()-rest.length());
                            }
                            else if( relevance >= 0)
                            {
                                // The relevance is used as the number of leading prefix characters
                                // that matched.
                                resultPrefix = prefix.substring(0, relevance);
                            }
                            else if(destFindReq!=null && destFindReq.relevance>=0)
                            {
                                resultPrefix = prefix.substring(0, destFindReq.relevance);
                            }
                            else
                            {
                                resultPrefix = prefix;
                            }

                            // The destination title is resolved through the VoiceUtils instance
                            // the caller passes in.
                            String destTitle = vu.getDestTitle(destCode.intValue());
                            VoiceIpOperatorPrefixCost cost = new VoiceIpOperatorPrefixCost();
                            cost.setCid( cid );
                            cost.setContractTitle(contractTitle);
                            cost.setCost(minCost);
                            cost.setDestId(destCode);
                            cost.setDestTitle(destTitle);
                            cost.setPrefix(resultPrefix);
                            result.add(cost);
                            // Only the first accepting tree of a contract is reported.
                            break;
                        }
                    }
                }
            }

            rs.close();

            // Sorts by descending matched-prefix length, so the most specific prefixes come first;
            // for example, "7495" sorts before "7". Collections.sort is stable, so entries of
            // equal length keep their contract order.
            Collections.sort(result, new Comparator<VoiceIpOperatorPrefixCost>() {
                @Override
                public int compare(VoiceIpOperatorPrefixCost o1, VoiceIpOperatorPrefixCost o2) {
                    return o2.getPrefix().length()-o1.getPrefix().length();
                }
            });
        }

        return result;
    }

    /**
     * The full session cost before the period remainder is subtracted, as set by calculate.
     */
    public BigDecimal getFakeCost()
    {
        return fakeCost;
    }

    public void setFakeCost(BigDecimal fakeCost)
    {
        this.fakeCost = fakeCost;
    }
}
