/*
 * Shared base for voice-IP actions, reusing every behaviour of the inherited base.
 */
package seltevo.billing.server.voiceip.action.base;

public abstract class ActionBase extends seltevo.billing.server.call.action.base.ActionBase
{
}
