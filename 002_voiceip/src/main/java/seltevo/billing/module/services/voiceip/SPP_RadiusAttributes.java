/*
 * Overrides the inherited layout step so the panel holds only a new AttributesPanel, stretched in
 * both directions to fill it.
 */
package seltevo.billing.module.services.voiceip;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class SPP_RadiusAttributes
        extends seltevo.billing.module.services.call.SPP_RadiusAttributes {

    protected void jbInit() throws Exception {
        attributesPanel = new AttributesPanel(false);
        setLayout(new GridBagLayout());
        add(attributesPanel, new GridBagConstraints(0, 1, 1, 1, 0.6, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
}
