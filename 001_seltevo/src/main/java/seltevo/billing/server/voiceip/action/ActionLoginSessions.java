/*
 * Runs the inherited call login session report for voice IP. It supplies the voice IP session
 * filter and this module's XSLT stylesheet names for the normal and CSV outputs, and is marked
 * with connection type 2.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.ActionConType;

/**
 * Отчет о сессиях IP телефонии для конкретного логина.
 */
@ActionConType(2)
public class ActionLoginSessions extends seltevo.billing.server.call.action.ActionLoginSessions
{
    @Override
    protected String getFilter()
    {
        return getVoice_VoipFilter();
    }

    @Override
    protected String getDefaultXslt()
    {
        return "voiceip_login_sessions.xsl";
    }

    @Override
    protected String getDefaultXsltCsv()
    {
        return "voiceip_login_sessions_csv.xsl";
    }
}
