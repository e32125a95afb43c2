/*
 * Reuses the call-service monitor configuration unchanged, adding no members.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.services.call.CallServiceConfigMonitor;

public class ServiceConfigLog extends CallServiceConfigMonitor {
}
