package seltevo.billing.server.voiceip;

import seltevo.billing.server.task.bean.RunTaskRecalculator;
import seltevo.billing.server.util.MailMsg;

import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

/**
 * Runs BalanceSetter for one module and date. When an email is set, it mails the elapsed time
 * afterwards; a failure is passed on to the task's runner instead.
 */
public class VoiceipBalanceSetter
    extends RunTaskRecalculator<BalanceSetter>
{
    public VoiceipBalanceSetter(int mid, Calendar dt, String email)
    {
        super(mid, dt, email);
    }

    @Override
    public void executeTask()
    {
        try
        {
            long start = System.currentTimeMillis();
            BalanceSetter calculator = createTask();
            calculator.startTask();
            long end = System.currentTimeMillis();
            if(email != null)
            {
                StringBuffer report = new StringBuffer("Установка баланса VoiceIp завершена\n");
                // The delta is converted to whole seconds, so 2500 ms is reported as 2.
                report.append("Время: ").append(TimeUtils.formatDeltaTime((end - start)/1000));
                final MailMsg msg = new MailMsg(setup);
                msg.sendMessage(email, "Установка баланса VoiceIp завершена", report.toString());
            }
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected BalanceSetter createTask()
    {
        BalanceSetter calculator = new BalanceSetter();
        // BalanceSetter settles the month of an hour before its time; the last day of dt's month
        // keeps that month, also for a date on the 1st.
        calculator.setExecutingTime(TimeUtils.getEndMonth(dt));
        // The task is scoped to this module through the "mid=" parameter string.
        calculator.initTask(Setup.getSetup(), 0, "mid="+mid);
        return calculator;
    }
}
