/*
 * Binds the inherited login-wrapping action to the voice-IP action package.
 */
package seltevo.billing.server.voiceip.action;

public class ActionWrapLogin extends seltevo.billing.server.call.action.ActionWrapLogin
{
}
