/*
 * Queues a SessionsRecalculator task for module mid with the requested date range and filters.
 * When closed-period checking is active, the start date must not fall in the closed period.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.task.bean.RunTaskDataManager;
import seltevo.billing.server.voiceip.SessionsRecalculator;
import seltevo.billing.server.voiceip.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

/**
 * Создает задачу пересчета сессий IP телефонии
 */
public class ActionRecalculateSessions extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        int callType = getIntParameter("callType", -1);
        int destCode = getIntParameter("destCode", -1);
        String email = getParameter("mail");
        long groups = getLongParameter("groups", 0L);
        String contract = getParameter("contract");
        // Any positive value turns on onlyOperatorCost.
        boolean onlyOperatorCost = getIntParameter("onlyOperatorCost", 0) > 0;

        // Only date1 is required. date2 and the other filters are passed as given, including null
        // or -1.
        if (date1 == null)
            throw new BGIllegalArgumentException();

        Calendar closedDate = null;
        // getClosePeriodDateIfChecking returns null when no check applies. Otherwise a date1
        // rejected by checkDatesForDelete is reported with a recalculation-specific message.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionRecalculateSessions", mid, userID)) != null){
            try{
                ClosedDateChecker.checkDatesForDelete(closedDate, date1);
            }catch(BGMessageException ex){
                throw new BGMessageException("Запрещен переобсчет сессий в закрытом периоде");
            }
        }
        
        // The recalculation runs later as a task; this action only stores it.
        new RunTaskDataManager(con).addTask(new SessionsRecalculator(email, date1, date2, callType, destCode, mid, groups, contract, onlyOperatorCost));
    }
}
