/*
 * Reuses the call module's authentication unchanged, adding no behaviour of its own.
 */
package seltevo.billing.server.voiceip;

public class ModuleAuth extends seltevo.billing.server.call.ModuleAuth
{

}
