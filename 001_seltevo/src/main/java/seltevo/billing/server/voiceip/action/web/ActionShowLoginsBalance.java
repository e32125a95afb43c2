/*
 * Reuses the inherited login balance listing, marked with connection type 2.
 */
package seltevo.billing.server.voiceip.action.web;

import seltevo.billing.server.ActionConType;

@ActionConType(2)
public class ActionShowLoginsBalance extends seltevo.billing.server.call.action.web.ActionShowLoginsBalance
{
}
