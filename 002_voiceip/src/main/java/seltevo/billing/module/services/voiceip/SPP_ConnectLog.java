/*
 * Reuses the call package's SPP_ConnectLog unchanged under the voiceip package.
 */
package seltevo.billing.module.services.voiceip;

public class SPP_ConnectLog extends seltevo.billing.module.services.call.SPP_ConnectLog
{
        
}
