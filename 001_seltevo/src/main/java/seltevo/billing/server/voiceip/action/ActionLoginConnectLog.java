/*
 * Uses the generic call module's login connection log action unchanged in this package.
 */
package seltevo.billing.server.voiceip.action;

public class ActionLoginConnectLog extends seltevo.billing.server.call.action.base.ActionLoginConnectLog
{
}
