package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.tariff.ModuleRootTariffTreeNode;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.kernel.tariff.tree.client.DefaultTariffTreeNode;

/**
 * Root tariff tree node for the module. Its label text comes from setModuleTitle and its editor is
 * an empty panel.
 */
public class MainTariffTreeNode extends DefaultTariffTreeNode implements ModuleRootTariffTreeNode {
    private JLabel viewLabel = new JLabel();
    private JPanel editor = new JPanel();

    public MainTariffTreeNode() {
        // Absolute path resolved from the classpath root of the module's class loader. If the image
        // is absent, the label has no icon.
        URL url = getClass().getResource("/img/phone.gif");
        if(url != null) {
            viewLabel.setIcon(new ImageIcon(url));
        }
    }

    protected JPanel getEditorPanel() {
        return editor;
    }

    public Component getView() {
        return viewLabel;
    }

    public void setModuleTitle(String value) {
        viewLabel.setText(value);
    }
}
