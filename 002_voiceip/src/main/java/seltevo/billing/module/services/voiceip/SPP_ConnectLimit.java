/*
 * Reuses the call package's SPP_ConnectLimit unchanged under the voiceip package.
 */
package seltevo.billing.module.services.voiceip;

public class SPP_ConnectLimit extends seltevo.billing.module.services.call.SPP_ConnectLimit
{
      
}
