/*
 * Runs the inherited call logins amount report restricted by the voice IP session filter, marked
 * with connection type 2.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.ActionConType;

/**
 * Отчет о стоимости голосовых логинов договора
 */
@ActionConType(2)
public class ActionLoginsAmount extends seltevo.billing.server.call.action.ActionLoginsAmount
{
    @Override
    protected String getFilter()
    {
        return getVoice_VoipFilter();
    }
}
