/*
 * A call-service monitor configuration that hides its dial-up part as soon as it is constructed.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.services.call.CallServiceConfigMonitor;

public class VoIPServiceConfigMonitor
        extends CallServiceConfigMonitor {

  public VoIPServiceConfigMonitor() {
    hideDialUpPart();
  }
}
