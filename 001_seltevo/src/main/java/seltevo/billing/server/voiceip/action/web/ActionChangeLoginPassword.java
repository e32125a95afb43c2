/*
 * Reuses the inherited login password change action for this package, adding nothing.
 */
package seltevo.billing.server.voiceip.action.web;

public class ActionChangeLoginPassword extends seltevo.billing.server.call.action.web.ActionChangeLoginPassword
{
}
