/*
 * Reuses the call-service password panel, with its table header set to key "1".
 */
package seltevo.billing.module.services.voiceip;

public class SPP_Password extends seltevo.billing.module.services.call.SPP_Password {
    public SPP_Password() {
        table.setHeader(rb_name,"1");
    }
}
