/*
 * Sets balances from IP telephony sessions as of a date. A request with a positive cid is handled
 * immediately for that contract, and any other request queues a VoiceipBalanceSetter task for the
 * whole module. When closed-period checking is active, a date inside the closed period is refused
 * with its own message.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.task.bean.RunTaskDataManager;
import seltevo.billing.server.voiceip.VoiceipBalanceSetter;
import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.VoiceIpSessionUtils;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

/**
 * Устанавливает балансы по сессиям IP телефонии: для указанного договора сразу,
 * иначе создает задачу установки балансов.
 */
public class ActionSetBalance extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
        String email = getParameter("mail");

        // Both a positive mid and a date are required.
        if (mid <= 0 || date == null)
            throw new BGIllegalArgumentException();

        Calendar closedDate = null;
        // A date rejected by checkDatesForDelete is reported with a message specific to balance
        // setting.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionSetBalance", mid, userID)) != null){
            try{
                ClosedDateChecker.checkDatesForDelete(closedDate, date);
            }catch(BGMessageException ex){
                throw new BGMessageException("Запрещена установка балансов в закрытом периоде");
            }
        }
        if (cid > 0)
        {
            // The contract account is set from the sessions first, so that setBalanceFromAccount
            // then reads the updated account.
            new VoiceIpSessionUtils(con, mid).setContractAccountFromSession(date, cid);
            // try-with-resources closes BalanceUtils even when setting the balance fails.
            try (BalanceUtils bu=new BalanceUtils(con)) {
                bu.setBalanceFromAccount( cid, date );
            }
        }
        else
            new RunTaskDataManager(con).addTask(new VoiceipBalanceSetter(mid, date, email));
    }
}
