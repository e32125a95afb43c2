/*
 * Recalculates the cost of VoiceIP sessions stored in one module's monthly session table over a
 * date range. The range can be narrowed by call type, destination code, contract groups and a
 * contract title. executeTask loads the module's logins into _logins, builds the session query and
 * passes each row to calcSession. calcSession attaches the login, the contract and a cached tariff
 * tree, seeds that login's zone totals once through initZoneAmounts, calculates the session and
 * writes the result through a SessionUpdater. The zone traffic and cost caches persist across the
 * whole run, so each session is costed against the running totals of the sessions before it, in
 * the order the query returns them. Unless only operator cost is updated, each contract that was
 * touched then has its account and balance rebuilt, and a text report is mailed.
 */
package seltevo.billing.server.voiceip;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.tariff.voice.calc.ItemZoneCostCache;
import seltevo.billing.server.tariff.voice.calc.ItemZoneTrafficCache;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.voiceip.bean.LoginType;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;
import seltevo.billing.server.voiceip.bean.VoiceIpLogin;
import seltevo.billing.server.voiceip.bean.VoiceIpLoginManager;
import seltevo.billing.server.voiceip.bean.VoiceIpSession;
import seltevo.billing.server.voiceip.bean.VoiceIpSessionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

public class SessionsRecalculator extends RunTask
{
    private static final boolean debug = false;

    /**
     * Module code, used in the login table name, in the month table name and on every session; the
     * constructor always overwrites the default.
     */
    private int _mid = -1;

    private String _email;

    /**
     * Range bounds, compared by whole day; _date1 also chooses the month table and the date of the
     * tariff tree.
     */
    private Calendar _date1;

    private Calendar _date2;

    /**
     * A null value here lifts that bound in the session query through its "? IS NULL" test.
     */
    private java.sql.Date _sqlDate1;

    private java.sql.Date _sqlDate2;

    /**
     * Only a value above 0 turns on the group filter.
     */
    private long _groups = 0;

    private String _contractTitle;

    /**
     * Only positive values filter; the destination code below filters at 0 and above.
     */
    private int _callType = -1;

    private int _destCode = -1;

    /**
     * Set in executeTask before any SessionUpdater is built, because the updaters' init reads it.
     */
    private String logSessionTableName;

    /**
     * Logins keyed by login id; calcSession looks up each session's lid here.
     */
    private Map<Integer, LoginItem> _logins = new HashMap<Integer, LoginItem>();

    /**
     * Tariff trees keyed by contract id, so logins of one contract share a single tree lookup.
     */
    private Map<Integer, TariffTreeSet> contractTreeSets = new HashMap<Integer, TariffTreeSet>();

    /**
     * These caches hold running zone totals per login for the whole run; init(Setup) gives them
     * the logger again after super.init.
     */
    private ItemZoneTrafficCache itemZoneTrafficCache = new ItemZoneTrafficCache(this.log);

    private ItemZoneCostCache itemZoneCostCache = new ItemZoneCostCache(this.log);

    private Connection con;

    private Connection conSlave;

    private SessionUpdater sessionUpdater;

    /**
     * When true, the operator updater is used and the contract account and balance rebuild is
     * skipped.
     */
    private final boolean onlyOperatorCost;

    /**
     * Prepared lazily on the first initZoneAmounts call that needs it, and closed at the end of
     * executeTask if it was created.
     */
    private PreparedStatement psSelectAmounts;

    /**
     * Holds one prepared UPDATE on con against the month table; logSessionTableName and con must
     * already be set when it is constructed.
     */
    class SessionUpdater
    {
        protected PreparedStatement _psUpdateSession;

        public SessionUpdater()
            throws SQLException
        {
            init();
        }

        /**
         * Overridable, so a subclass can prepare a different UPDATE into the same field.
         */
        protected void init()
            throws SQLException
        {
            StringBuilder query = new StringBuilder();
            query.append("UPDATE ");
            query.append(logSessionTableName);
            query.append(" SET session_cost=?, oper_session_cost=?, fake_cost=? ,dest_code=?, min_cost=?, round_session_time=?, oper_round_session_time=?, zone=? WHERE id=?");

            _psUpdateSession = con.prepareStatement(query.toString());
        }

        /**
         * Binds the nine parameters in the order of the SET list, with the row id last.
         */
        public void updateSession(final VoiceIpSession session)
            throws SQLException
        {
            int index = 1;
            _psUpdateSession.setBigDecimal(index++, session.getSessionCost());
            _psUpdateSession.setBigDecimal(index++, session.getOperSessionCost());
            _psUpdateSession.setBigDecimal(index++, session.getFakeCost());
            _psUpdateSession.setInt(index++, session.getDestCode());
            _psUpdateSession.setFloat(index++, session.getMinuteCost());
            _psUpdateSession.setInt(index++, session.getRoundSessionTime());
            _psUpdateSession.setInt(index++, session.getOperRoundSessionTime());
            _psUpdateSession.setInt(index++, session.getZoneCode());
            _psUpdateSession.setInt(index++, session.getLogRecordId());
            _psUpdateSession.executeUpdate();
        }
    }

    /**
     * Writes only operator cost and operator rounded time, leaving the client cost, zone and
     * destination code as stored.
     */
    class OperatorSessionUpdater
        extends SessionUpdater
    {
        public OperatorSessionUpdater()
            throws SQLException
        {
            super();
            // super() has already run this init(); its statement is closed before the next one.
            _psUpdateSession.close();
            init();
        }

        protected void init()
            throws SQLException
        {
            StringBuilder query = new StringBuilder();
            query.append("UPDATE ");
            query.append(logSessionTableName);
            query.append(" SET oper_session_cost=?, oper_round_session_time=? WHERE id=?");

            _psUpdateSession = con.prepareStatement(query.toString());
        }

        /**
         * Binds the three parameters of its own narrower UPDATE.
         */
        public void updateSession(final VoiceIpSession session)
            throws SQLException
        {
            _psUpdateSession.setBigDecimal(1, session.getOperSessionCost());
            _psUpdateSession.setInt(2, session.getOperRoundSessionTime());
            _psUpdateSession.setInt(3, session.getLogRecordId());
            _psUpdateSession.executeUpdate();
        }
    }

    /**
     * Stores the filters and converts both dates to SQL dates once, for reuse as query parameters.
     */
    public SessionsRecalculator(String email, Calendar date1, Calendar date2, int callType, int destCode, int mid,
                                long groups, String contractTitle,
                                boolean onlyOperatorCost)
    {
	    this._email = email;
	    this._date1 = date1;
	    this._date2 = date2;
	    this._callType = callType;
	    this._destCode = destCode;
	    this._mid = mid;
	    this._groups = groups;
	    this._contractTitle = contractTitle;
	    this._sqlDate1 = TimeUtils.convertCalendarToSqlDate(this._date1);
        this._sqlDate2 = TimeUtils.convertCalendarToSqlDate(this._date2);
        this.onlyOperatorCost = onlyOperatorCost;
    }

    @Override
    public String getDescription()
    {
        // Shows the module code and the month of _date1.
        return "Модуль VoiceIP. Задача переобсчета сессий. Код модуля: "+_mid+". За месяц: "+TimeUtils.format(_date1, "MM.yyyy");
    }

    /**
     * Writes and month-table work go through con, while the login and contract reads go to
     * conSlave; both are returned in finally.
     */
    @Override
    public void executeTask()
    {
        con = setup.getDBConnectionFromPool();
        conSlave = setup.getDBSlaveConnectionFromPool();

        try
        {
            // Login types of the module, keyed by type id.
            Map<Integer, LoginType> typeMap = new LoginTypeManager(conSlave, _mid).getTypeMap();

	        // A group filter and a contract title may be given together; the contract's condition
	        // is then joined with AND.
	        StringBuffer query=new StringBuffer("SELECT * FROM user_login_");
            query.append(_mid);

            boolean wasContractFilter = false;

	        if (_groups>0)
            {
                // getCids returns a list that is inserted as-is inside IN ( ... ).
                String cids = new ContractUtils(conSlave).getCids(_groups);
                query.append(" WHERE cid IN ( ");
                query.append(cids);
                query.append(" ) ");
	            wasContractFilter = true;
            }
	        if( _contractTitle != null )
	        {
                // Resolves the title to a contract id; the first matching row is used.
                final PreparedStatement ps = conSlave.prepareStatement("SELECT id FROM contract WHERE title=?");
		        ps.setString(1, _contractTitle);
                final ResultSet rs = ps.executeQuery();
                // An unknown title ends the task before any session is read, and no report is
                // mailed.
                if( !rs.next() )
                {
                    System.err.println("Not found contract "+_contractTitle);
                    ps.close();
                    return;
                }
		        query.append(wasContractFilter ? " AND cid=" : " WHERE cid=");
		        query.append( rs.getInt(1) );
		        ps.close();
		        wasContractFilter = true;
		    }

            // Logins whose type id is not in typeMap get the options of an empty LoginType.
            LoginType defaultType = new LoginType();
            StringBuffer lids = new StringBuffer();
            VoiceIpLoginManager loginManager = new VoiceIpLoginManager(conSlave, _mid);

            Statement st = conSlave.createStatement();
            ResultSet rs=st.executeQuery(query.toString());
            while (rs.next())
            {
                VoiceIpLogin login = loginManager.getLoginFromResultSet(rs);

                LoginType type = typeMap.get(login.getType());
                if( type == null )
                    type = defaultType;

                login.importTypeOptions(type);

                LoginItem item = new LoginItem();
                item.login = login;

                _logins.put( login.getId(), item );

                // Login ids are collected only under a filter, so the session query can be limited
                // to them; an unfiltered run reads every session in the range.
                if (wasContractFilter)
                {
                    if (lids.length() != 0)
                        lids.append(", ");

                    lids.append(rs.getString("id"));
                }
            }
            st.close();

            // The table is chosen by _date1's month alone, so sessions are read only from that
            // month's table even if _date2 falls later.
            logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", _date1.getTime(), _mid);

            // Built only after the table name is known.
            if (onlyOperatorCost)
            {
                log.info("Update only oper_session_cost/oper_round_session_time.");
                sessionUpdater = new OperatorSessionUpdater();
            }
            else
                sessionUpdater = new SessionUpdater();

            // A set, so each contract is rebuilt once however many of its sessions change.
            Set<Integer> cidsForRecalculate = new HashSet<Integer>();

	        query = new StringBuffer("SELECT * FROM ").append(logSessionTableName);

	        // Each bound takes two placeholders, one for the null test and one for the comparison,
	        // which is why each date is bound twice below; with _date1 on the 5th and _date2 on
	        // the 10th, a session at 23:59 on the 10th is still included.
	        query.append(" WHERE ( ? IS NULL OR TO_DAYS(?)<=TO_DAYS(session_start) ) ");
            query.append(" AND ( ? IS NULL OR TO_DAYS(?)>=TO_DAYS(session_start) ) ");
            // Call type and destination code go into the SQL as integer literals.
            if( _callType > 0 )
	            query.append(" AND type=").append(_callType);
            if( _destCode >= 0 )
	            query.append(" AND dest_code=").append(_destCode);
	        if (wasContractFilter)
            {
                query.append(" AND lid IN ( ");
                // No logins under the filter: 0 matches no login.
                query.append(lids.length() > 0 ? lids.toString() : "0");
                query.append(") ");
            }
            final PreparedStatement psSelectSessions = conSlave.prepareStatement(query.toString());

            psSelectSessions.setDate(1, _sqlDate1);
            psSelectSessions.setDate(2, _sqlDate1);
            psSelectSessions.setDate(3, _sqlDate2);
            psSelectSessions.setDate(4, _sqlDate2);

            // The session and balance helpers work on con, since they write.
            VoiceIpSessionUtils su=new VoiceIpSessionUtils(con, _mid);

            BalanceUtils bu = new BalanceUtils(con);
            ContractUtils cu = new ContractUtils(conSlave);

            ContractManager contrM = new ContractManager(conSlave);
            StringBuffer report = new StringBuffer();
            report.append("Запуск пересчета => ").append(TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm:ss")).append("\n"); 

            System.out.println("Start voip recalc...");

            int count = 0;
            int errorCnt = 0;
            // If the month table does not exist, no session is read and the report still goes out
            // with a count of 0.
            if( ServerUtils.tableExists(con, this.logSessionTableName) )
            {
                // Runs before the select and before the first update.
                VoiceIpSession.addColumns(con, logSessionTableName);
                rs = psSelectSessions.executeQuery();

                while( rs.next() )
                {
                    // calcSession returns the error count increased for this row where it failed.
                    errorCnt = calcSession(con, rs, cidsForRecalculate, cu, contrM, report, count, errorCnt);

                    count++;
                    if (count % 100 == 0)
                        System.out.println("count => " + count);
                }
                rs.close();
            }
            psSelectSessions.close();
            // Closes the update statement through the updater's field.
            sessionUpdater._psUpdateSession.close();
            if( psSelectAmounts != null )
                psSelectAmounts.close();
            // For each contract, its account is rebuilt from the sessions of _date1's month first,
            // and its balance is then set from that account.
            if (!onlyOperatorCost)
            {
                for (final Integer cid : cidsForRecalculate)
                {
                    su.setContractAccountFromSession(_date1, cid);
                    bu.setBalanceFromAccount(cid, _date1);
                }
            }
            bu.close();

            report.append("\n\nОкончание пересчета => ").append(TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm:ss")).append("\n");
            report.append("Сессий обработано => ").append(count).append("\n");
            report.append("Из них ошибочных => ").append(errorCnt);

            System.out.println("VoiceIP recalculate result: \n");
            System.out.println(report.toString());

            // The report is mailed to _email only on a run that gets this far.
            final MailMsg msg = new MailMsg(setup);
            msg.sendMessage(_email, "VoiceIP recalculate result", report.toString());
        }
        catch (Exception ex)
        {
            // Any exception ends the run; it is logged, and no report is mailed.
            log.error(ex.getMessage(),ex);
        }
        finally
        {
            ServerUtils.closeConnection(con,conSlave);
        }
    }

    /**
     * Builds a session from the current row and, if the login is known, costs it with the login's
     * contract and tariff. It returns errorCnt plus 1 when the login is missing or the calculation
     * fails; a contract that is not found is only noted in the report, and that row is left
     * unchanged.
     */
    private int calcSession(Connection con, ResultSet rs, Set<Integer> cidsForRecalculate, ContractUtils cu, ContractManager contrM, StringBuffer report, int count, int errorCnt)
            throws SQLException
    {
        VoiceIpSession session = new VoiceIpSession();
        session.setLogRecordId(rs.getInt("id"));
        session.setFromNumber(rs.getString("from_number"));
        session.setToNumber(rs.getString("to_number"));
        session.setStartTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("session_start")));
        session.setSessionTime(rs.getInt("session_time"));
        session.setCallType(rs.getInt("type"));
        session.setServiceId(rs.getInt("sid"));
        session.setOperatorId(rs.getInt("oper_id"));
        session.setMid(_mid);
        session.checkAndCreateTables(con, Setup.getSetup());
        // The shared caches let calculate see the zone totals from this login's earlier sessions.
        session.setItemZoneTrafficCache(itemZoneTrafficCache);
        session.setItemZoneCostCache(itemZoneCostCache);

        int error;

        int lid = rs.getInt("lid");

        final LoginItem loginItem = _logins.get(lid);
        if (loginItem != null)
        {
            final VoiceIpLogin login = loginItem.login;

            int cid = login.getCid();
            Contract contract = contrM.getContractById(cid);

            if (contract != null)
            {
                session.setLogin(login);
                session.setContract(contract);

                // The tree is looked up first on the login, then by contract, and loaded for
                // _date1 only on a miss, so every session in the range is costed with the tree in
                // force on _date1.
                if (loginItem.tariff == null)
                    loginItem.tariff = contractTreeSets.get(login.getCid()); 
                
                if( loginItem.tariff == null )
                {
                    // установка значений тарифных планов контракта на заданную дату
                    // берутся только те значения опций, которые измеряются в realtime
                    // и не учитывают опции последующих пакетов
                    loginItem.tariff = contrM.getRealtimeTariffTreeSet(contract.getId(), _date1, "voiceip", _mid, true);
                    
                    contractTreeSets.put( login.getCid(), loginItem.tariff );
                }
                
                contract.setTts( loginItem.tariff );

                // проверка на первый день месяца.
                // проверяем минуты входящие в зоны.
                if( !loginItem.zoneAmountsInit )
                {
                    initZoneAmounts(loginItem);
                    loginItem.zoneAmountsInit = true;
                }

                error = session.calculate(con, null);

                // 0 - без ошибок, 1 - не найден тарифный план, 2 - не найдена цена
                if(error!=0)
                {
                    if( error==VoiceIpSession.TREE_NOT_FOUND )
                    {
                        report.append("\nОшибка! Не найден тарифый план для договора ").append(cu.getContractTitle(cid,true)).
                                append("; ID => ").append(rs.getInt("id"));
                    }
                    else
                    {
                        if( error==VoiceIpSession.PRICE_NOT_FOUND )
                        {
                            report.append("\nОшибка! Не найдена цена в тарифном плане [").append("] Договор => ").
                                    append(cu.getContractTitle(cid,true)).append(session.toString());
                        }
                    }
                    errorCnt++;
                }
                else
                {
                    // Only a session that is costed without error is saved and added to the
                    // totals; a failed one keeps its stored cost and adds no minutes.
                    sessionUpdater.updateSession(session);

                    // The totals are added after the update, so the next session of the same login
                    // counts this one's rounded time and fake cost.
                    itemZoneTrafficCache.addZoneTraffic(login.getId(), session.getZoneCode(), session.getRoundSessionTime(), session.getCallType());
                    itemZoneCostCache.addZoneCost(login.getId(), session.getZoneCode(), session.getFakeCost(), session.getCallType());

                    cidsForRecalculate.add(cid);                    
                }
            }
            else
            {
                report.append("\nОшибка! Не найден договор с кодом ").append(login.getCid());
            }
        }
        else
        {
            if(loginItem == null)
            {
                report.append("\nОшибка! Не найден логин с кодом ").append(lid).append(" ID: ").append(rs.getInt("id"));
                errorCnt++;
            }
        }
        return errorCnt;
    }

    /**
     * Seeds the zone caches with usage already stored in the month table from the start of the
     * month up to the day before _date1. When _date1 is the first of the month there is nothing
     * earlier, so nothing is loaded. A failure is passed on and ends the run, so no session is
     * costed without its zone totals.
     */
    private void initZoneAmounts(LoginItem item)
        throws SQLException
    {
        // If _date1 is the 15th, usage from the 1st to the 14th is summed per zone and call type
        // and added to the caches.
        if( _date1.get(Calendar.DAY_OF_MONTH) != 1 )
        {
            // Prepared once and reused for every later login, with only lid rebound.
            if( psSelectAmounts == null )
            {
                String query = "SELECT zone, SUM(round_session_time), type, SUM(fake_cost) FROM "+logSessionTableName+" WHERE lid=? ";
                // Only usage from before _date1 is loaded: sessions on or after it are
                // recalculated and added again.
                query += " AND session_start<'"+TimeUtils.formatSQLDate(_date1.getTime())+"' ";
                query += " GROUP BY zone, type";
                psSelectAmounts = con.prepareStatement(query);
            }
            psSelectAmounts.setInt(1, item.login.getId());
            ResultSet rs = psSelectAmounts.executeQuery();
            // Gives one row per zone and call type pair; for example, zone 3 with type 1 and zone
            // 3 with type 2 are added as two separate totals.
            while( rs.next() )
            {
                itemZoneTrafficCache.addZoneTraffic(item.login.getId(), rs.getInt(1), rs.getInt(2), rs.getInt(3));
                itemZoneCostCache.addZoneCost(item.login.getId(), rs.getInt(1), rs.getBigDecimal(4), rs.getInt(3));
            }
            rs.close();
        }
    }

    /**
     * Per-login state kept for the length of one run.
     */
    private static class LoginItem
    {
        // запись из user_login_модуль
        public VoiceIpLogin login;

        // кеш тарифных планов контрактов
        public TariffTreeSet tariff;

        // флаг инициализации кэшей трафика
        public boolean zoneAmountsInit = false;
    }

    /**
     * Runs super.init first so that this.log is in place before it is handed to the caches.
     */
    @Override
    public void init(Setup setup)
    {
        super.init(setup);

        itemZoneCostCache.setLogger(this.log);
        itemZoneTrafficCache.setLogger(this.log);
    }
}
