/*
 * Reuses the inherited direct-login action, marked with connection type 2.
 */
package seltevo.billing.server.voiceip.action.web;

import seltevo.billing.server.ActionConType;

@ActionConType(2)
public class ActionLoginDirect extends seltevo.billing.server.call.action.web.ActionLoginDirect
{
}
