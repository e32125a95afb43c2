/*
 * Scheduled task that totals one month of VoIP session charges for a module and passes them to
 * BalanceUtils.setAccount to set balances. executeTask fixes the month from the operating time and
 * checks that the module's monthly log_session table exists. It then fills one ServiceCostCache in
 * three passes over that table, read through the slave connection: charges per contract and
 * service, operator charges per configured oper_sid list, and operator charges per operator
 * account. The balance write goes through the master connection, and both connections are closed
 * however the run ends.
 */
package seltevo.billing.server.voiceip;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class BalanceSetter extends TaskBase
{
    private Calendar startMonth;
    private int _mid;
    private String sessionTableName;

    /**
     * _mid is set only by executeTask, so the text shows 0 until the task has run.
     */
    public String getDescription()
{
    return defaultDescription +
        "Модуль Voip. Задача установки балансов. Код модуля: " + _mid + ".";
}

    /**
     * Инициализация задачи.
     * @return разрешение на запуск
     */
    protected boolean initTask()
    {
        // No precondition is checked; the task is always allowed to start.
        return true;
    }

    /**
     * Выполнение задачи.
     */
    protected void executeTask()
    {
        Connection con = setup.getDBConnectionFromPool();
        Connection conSlave = setup.getDBSlaveConnectionFromPool();

        try( BalanceUtils bu = new BalanceUtils( con ) )
        {
            //получение даты операции
            startMonth = (Calendar)getOperatingTime().clone();
            // Going back an hour before moving to day 1 makes a run early on the first of a month
            // bill the previous month: 00:20 on the 1st becomes 23:20 on the last day of the
            // previous month, then the 1st of that month.
            startMonth.add( Calendar.HOUR_OF_DAY, -1 ); // -1 час
            startMonth.set( Calendar.DAY_OF_MONTH, 1 );
            startMonth.set( Calendar.HOUR_OF_DAY, 0 ); //установка тек месяц, 00:00...

            _mid = Utils.parseInt( getModuleId(), -1 );
            // A missing or unparsable module id becomes -1, and any value not above zero stops the
            // task with nothing written.
            if( _mid <= 0 )
            {
                log.error( "Param mid NOT Found in task config" );
                return;
            }

            //получение таблицы log_session_...
            sessionTableName = ServerUtils.getModuleMonthTableName( "log_session", startMonth.getTime(), _mid );
            log.debug( "Processing table: " + sessionTableName );
            // Without the month's session table there is nothing to total, so the task ends
            // without touching balances.
            if( !ServerUtils.tableExists( con, sessionTableName ) )
            {
                log.error( "No session table" );
                return;
            }

            //получение строки услуг
            String sids = ModuleCache.getInstance().getModuleServicesString( _mid );
            String query;
            PreparedStatement ps;
            ResultSet rs;
            // First pass: session_cost summed for each contract and service pair.
            query = "SELECT cid, sid, SUM(session_cost) FROM " + sessionTableName + " GROUP BY cid, sid";
            ps = conSlave.prepareStatement( query );
            ServiceCostCache costCache = new ServiceCostCache();
            rs = ps.executeQuery();
            while( rs.next() )
            {
                CostSum sum = new CostSum( rs.getInt( 1 ), rs.getInt( 2 ), rs.getBigDecimal( 3 ) );
                costCache.addAmount( sum );
            }
            ps.close();

            ParameterMap moduleSetup = setup.getModuleSetup( _mid );

            //сумма по операторам
            Map<Integer, ParameterMap> operators = moduleSetup.subIndexed( "operator." );
            for( Map.Entry<Integer, ParameterMap> e : operators.entrySet() )
            {
                // Second pass: an operator with a non-blank oper_sid list gets the sum of
                // oper_session_cost over those services, booked with the operator's index in the
                // contract position and its own sid parameter, default 0, as the service.
                if( Utils.notBlankString( e.getValue().get( "oper_sid", null ) ) )
                {
                    ps = conSlave.prepareStatement( "SELECT SUM(oper_session_cost) FROM " + sessionTableName
                            + " WHERE sid IN (" + e.getValue().get( "oper_sid", "-1" ) + ")" );
                    rs = ps.executeQuery();
                    while( rs.next() )
                    {
                        CostSum sum = new CostSum( e.getKey(), e.getValue().getInt( "sid", 0 ), rs.getBigDecimal( 1 ) );
                        costCache.addAmount( sum );
                    }
                    ps.close();
                }
            }

            //сумма по операторам и перечисленным услугам
            for( Map.Entry<Integer, ParameterMap> operator : operators.entrySet() )
            {
                // Third pass covers only operators with a positive cid; each account.N entry lists
                // services or "all", and its oper_session_cost sum for this operator's index is
                // booked to that cid under service N.
                int operatorCid = operator.getValue().getInt( "cid", -1 );
                if( operatorCid > 0 )
                {
                    Map<Integer, ParameterMap> accounts = operator.getValue().subIndexed( "account." );
                    for( Map.Entry<Integer, ParameterMap> account : accounts.entrySet() )
                    {
                        String operatorSids = account.getValue().get( "", "all" );

                        if( operatorSids.trim().equals( "all" ) )
                            ps = conSlave.prepareStatement( "SELECT SUM(oper_session_cost) FROM " + sessionTableName
                                    + " WHERE oper_id=?" );
                        else
                            ps = conSlave.prepareStatement( "SELECT SUM(oper_session_cost) FROM " + sessionTableName
                                    + " WHERE oper_id=? AND sid IN (" + operatorSids + ")" );

                        ps.setInt( 1, operator.getKey() );
                        rs = ps.executeQuery();
                        while( rs.next() )
                        {
                            BigDecimal decSum = rs.getBigDecimal( 1 );
                            // An aggregate over no matching rows returns a single NULL, which is
                            // skipped here.
                            if( decSum != null )
                            {
                                CostSum sum = new CostSum( operatorCid, account.getKey(), decSum );
                                costCache.addAmount( sum );
                            }
                        }
                        ps.close();
                    }
                }
            }

            // All three passes land in the same cache, which is handed over together with the
            // module's service list for the month.
            bu.setAccount( con, log, startMonth, costCache, sids, null, 0L );
        }
        catch( Exception e )
        {
            // Any failure aborts the task as a RuntimeException, while the finally block still
            // returns both connections.
            throw new RuntimeException( e );
        }
        finally
        {
            ServerUtils.closeConnection( con, conSlave );
        }
    }
}
