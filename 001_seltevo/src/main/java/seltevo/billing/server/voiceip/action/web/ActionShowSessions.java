/*
 * Reuses the inherited session listing, marked with connection type 2, but replaces its filter
 * with getVoice_VoipFilter.
 */
package seltevo.billing.server.voiceip.action.web;

import seltevo.billing.server.ActionConType;

import org.w3c.dom.Element;

@ActionConType(2)
public class ActionShowSessions extends seltevo.billing.server.call.action.web.ActionShowSessions
{
    @Override
    protected String getFilter(Element sessions)
    {
        return getVoice_VoipFilter(sessions);
    }
}
