/*
 * A call-service report panel that hides its dial-up part on construction.
 */
package seltevo.billing.module.services.voiceip;

public class ServiceReportPanel extends seltevo.billing.module.services.call.ServiceReportPanel {
    public ServiceReportPanel() {
        hideDialUPPart();
    }
}
