/*
 * Uses the call module's direct login action here, marked with connection type 2.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.ActionConType;

@ActionConType(2)
public class ActionLoginDirect extends seltevo.billing.server.call.action.ActionLoginDirect
{
}
