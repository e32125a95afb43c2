/*
 * Call-module VoiceUtils that reads destination titles under the name voiceip_dest.
 */
package seltevo.billing.server.voiceip.bean;

import java.sql.Connection;

public class VoiceUtils extends seltevo.billing.server.call.bean.VoiceUtils {
    /**
     * Skips init, unlike the other constructor.
     */
    public VoiceUtils () { }
    public VoiceUtils (Connection con, int mid) { 
      init(con, mid);
    }

    @Override
    public String getDestTitle(int code) {
        return super.getDestTitle("voiceip_dest", code);
    }

}
