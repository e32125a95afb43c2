/*
 * Fills the vendor combo box with two fixed id and label entries, in order, without calling the
 * inherited vendor builder.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.services.call.CallServiceConfigNAS;

import javax.swing.JComboBox;

public class VoiceIpServiceConfigNAS extends CallServiceConfigNAS {
    protected void buildVendorsList( JComboBox comboBox ) {
        comboBox.addItem(new ComboBoxItem("9","Cisco"));
        comboBox.addItem(new ComboBoxItem("6618","Quintum"));
    }
}
