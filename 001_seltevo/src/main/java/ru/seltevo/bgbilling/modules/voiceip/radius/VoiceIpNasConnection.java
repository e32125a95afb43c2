/*
 * Finishes a VoIP call session when it is stopped, with each stop on one connection running under
 * a private lock. Stopping marks the connection stopped and, when a request is given, records the
 * vendor disconnect cause. If that cause is in the "voip.ignore.dc" list and the login filters by
 * cause, the session time is zeroed. It then makes sure the tables exist, calculates the session,
 * fires a session-creating event and stores the session. For logins set to recalculate on every
 * session, it then rebuilds the contract account and balance for the session's month.
 */
package ru.seltevo.bgbilling.modules.voiceip.radius;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.processor.voiceip.VoiceIpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.voiceip.bean.VoiceIpLogin;
import seltevo.billing.server.voiceip.bean.VoiceIpSessionUtils;

import java.sql.Connection;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.voiceip.radius.event.SessionCreatingEvent;

/**
 * Класс реализует хранение информации о сессии услуги VoIP.
 */
public class VoiceIpNasConnection extends NasConnection<VoiceIpSessionRealtime>
{
    /**
     * A per-connection lock, so two stop calls for the same session never run at once.
     */
    private final Object mutex = new Object();

    /**
     * Written by VoiceIpNas.setConnection and read from other threads, hence volatile.
     */
    protected volatile String key;

    public VoiceIpNasConnection(final VoiceIpSessionRealtime session, RadiusSetup setup, NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList, int nasId)
    {
        super(session, setup, (NasList) nasList, nasId);
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void stopConnection(VoiceIpNas nas, RadiusPacket request, Connection con)
        throws BGException
    {
        synchronized (mutex)
        {
            this.stopConnectionImpl(nas, request, con);
        }
    }

    private void stopConnectionImpl(VoiceIpNas nas, RadiusPacket request, Connection con)
        throws BGException
    {
        try
        {
            // The status changes first, so a stop without a request still marks the connection
            // stopped but does nothing else.
            this.setStatus(NasConnection.Status.stopped);

            VoiceIpSessionRealtime session = getSession();

            // The ignore list is split on ";" or ",", e.g. "16; 17" gives causes 16 and 17 after
            // trimming.
            String ignoreDC = setup.get("voip.ignore.dc", null);

            if (request != null)
            {
                session.setDisconnectCause(request.getStringAttribute(nas.getVendorCode(), 30, null)); // h323-disconnect-cause

                // With cause "16" and list "16,17", a login that uses cause filtering gets session
                // time 0; causes are compared as strings.
                if (((VoiceIpLogin) session.getLogin()).getUseDcFilterMode() != VoiceIpLogin.DC_FILTER_NOT_USE && ignoreDC != null)
                {
                    for (StringTokenizer st = new StringTokenizer(ignoreDC, ";,"); st.hasMoreTokens();)
                    {
                        String dc = st.nextToken().trim();
                        if (dc.equals(String.valueOf(session.getDisconnectCause())))
                        {
                            session.addLogInfo("Setting session time = 0 because H323 disconnect cause = " + session.getDisconnectCause());
                            session.setSessionTime(0);
                            break;
                        }
                    }
                }

                // with call of method 'checkAndCreateTables' we will be sure about
                // tables we will use
                session.checkAndCreateTables(con, setup);

                // The tables are ensured before the calculation, and the calculation runs after
                // any zeroing, so a filtered call is costed with zero time.
                session.calculate(con);

                // process beforeSessionCreating
                EventProcessor.getInstance().request(
                        new SessionCreatingEvent(((RadiusSetup) setup).getModuleId(), session));

                // The event runs before the session is stored, so its handlers see the session
                // before it is written.
                session.createSession(con);

                int cid = session.getContract().getId();

                VoiceIpLogin login = (VoiceIpLogin) session.getLogin();
                if (login.getBalanceRecalcMode() == VoiceIpLogin.RECALC_ANY_SESSION)
                {
                    // Пересчет баланса по сесии
                    VoiceIpSessionUtils su = new VoiceIpSessionUtils(con, ((RadiusSetup) setup).getModuleId());
                    // Sums this service's session costs for the month of the session start into
                    // the account, then sets the balance from accounts as of the same time.
                    su.setContractAccountFromSession(session.getStartTime(), cid, session.getServiceId());

                    try (BalanceUtils bu = new BalanceUtils(con))
                    {
                        bu.setBalanceFromAccount(session.getContract(), session.getStartTime());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure leaves the status stopped and goes to the caller.
            throw new BGException(ex);
        }
    }
}
