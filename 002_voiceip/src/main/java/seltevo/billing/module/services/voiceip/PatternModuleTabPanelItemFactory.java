/*
 * Contributes one contract-pattern tab item that lets a pattern create a login in this module. In
 * init the item loads login types from the server. setData restores its checkbox, login type,
 * access choice and RADIUS attributes from pattern XML. serialise writes them back under a voiceip
 * element tagged with the module id. The RADIUS panel reads and writes its own parameters on the
 * same addLogin element.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternModuleTabPanel;
import ru.seltevo.common.XMLUtils;

public class PatternModuleTabPanelItemFactory implements PatternModuleTabPanel.PatternModuleTabPanelItemFactory {
    @Override
    public Collection<PatternModuleTabPanel.PatternModuleTabPanelItem> getPatternModuleTabPanelItems(int moduleId, String moduleTitle) {
        return Collections.<PatternModuleTabPanel.PatternModuleTabPanelItem>singleton(new AddLogin(moduleId, moduleTitle));
    }

    private class AddLogin extends PatternModuleTabPanel.PatternModuleTabPanelItem {
        private String title = null;
        private JCheckBox check = new JCheckBox("Выполнить");
        private JComboBox<ComboBoxItem> access = new JComboBox<ComboBoxItem>();
        private BGComboBox<ComboBoxItem> type_CB = new BGComboBox<ComboBoxItem>();
        private SPP_RadiusAttributes radiusAttributes = new SPP_RadiusAttributes();

        /**
         * Row 0 holds the checkbox, the login type box and the access box in columns 0 to 2. Row 1
         * holds the RADIUS tab, spanning all three columns.
         */
        public AddLogin(int moduleId, String title) {
            super(new GridBagLayout(), moduleId);

            setTitle("Создать логин");

            check.setMinimumSize(new Dimension(150, 26));
            check.setPreferredSize(new Dimension(150, 26));

            this.add(check, new GridBagConstraints(0, 0, 1, 1, 0, 0.0
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

            // Item order matters: serialise writes the selected index, so index 0 means allowed
            // and index 1 means denied.
            access.addItem(new ComboBoxItem("0", "разрешен"));
            access.addItem(new ComboBoxItem("1", "запрещен"));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(new BGTitleBorder(" Тип логина "));
            panel.add(type_CB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            add(panel, new GridBagConstraints(1, 0, 1, 1, 0.45, 0,
                    GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            panel = new JPanel(new GridBagLayout());
            panel.setBorder(new BGTitleBorder(" Доступ "));
            panel.add(access, new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            add(panel, new GridBagConstraints(2, 0, 1, 1, 0.45, 0,
                    GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            JTabbedPane tabbed = new JTabbedPane();
            radiusAttributes.setPreferredSize(new Dimension(0, 350));
            tabbed.addTab("Атрибуты RADIUS", radiusAttributes);
            add(tabbed, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0,
                    GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }

        @Override
        public String getTitle() {
            // The title is held in this item rather than passed to the superclass.
            return title;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        protected void init() {
            // RADIUS attributes are set up under the dialup key for this module before the login
            // types are requested.
            initBGPanel(radiusAttributes, "dialup", getModuleId());
            radiusAttributes.initParams(getModuleId());

            Request request = new Request();
            request.setModule("voiceip");
            request.setAction("LoginTypeList");
            request.setModuleId(getModuleId());
            Document doc = getDocument(request);

            // The combo is filled only when the reply status passes; otherwise it keeps just the
            // default entry added below.
            if(ClientUtils.checkStatus(doc)) {
                Element list = XMLUtils.getElement(doc, "list");
                ClientUtils.buildComboBox(type_CB, list, "");
            }
            // It is inserted after the server list, so the default entry, value 0, is always
            // first; setData selects index 0 when no saved data exists.
            type_CB.insertItemAt(new ComboBoxItem("0", "По умолчанию"), 0);
        }

        @Override
        protected boolean isItemEnabled() {
            // The item takes part only while its checkbox is ticked.
            return check.isSelected();
        }

        @Override
        protected void reset() {
        }

        @Override
        protected void serialise(Element element) {
            // Produces voiceip with mid=N, holding an addLogin element with enable, type and
            // access attributes plus the RADIUS parameters.
            Element module = XMLUtils.createElement(element, "voiceip");
            module.setAttribute("mid", String.valueOf(getModuleId()));

            Element addLogin = XMLUtils.createElement(module, "addLogin");
            addLogin.setAttribute("enable", check.isSelected() ? "1" : "0");
            // A ComboBoxItem contributes its stored value, for example 0 for the default entry;
            // any other selected object is written as its text.
            Object item = type_CB.getSelectedItem();
            if(item instanceof ComboBoxItem)
                addLogin.setAttribute("type", ((ComboBoxItem) item).getObject().toString());
            else
                addLogin.setAttribute("type", item.toString());
            addLogin.setAttribute("access", String.valueOf(access.getSelectedIndex()));
            radiusAttributes.serializeParams(addLogin);
        }

        @Override
        protected void setData(final Element element) {
            // With module id 5 the path is data/modules/voiceip[@mid=5]/addLogin, so each module
            // finds only its own settings.
            Element addLogin = XMLUtils.selectElement(element, "data/modules/voiceip[@mid=" + getModuleId() + "]/addLogin");
            if(addLogin != null) {
                check.setSelected("1".equals(addLogin.getAttribute("enable")));
                // When no list item carries the saved type value, the raw string is selected
                // instead.
                if(!ClientUtils.setComboBoxSelection(type_CB, addLogin.getAttribute("type")))
                    type_CB.setSelectedItem(addLogin.getAttribute("type"));
                // Only "0" restores allowed; any other value, including an absent attribute read
                // as "", restores denied.
                access.setSelectedIndex("0".equals(addLogin.getAttribute("access")) ? 0 : 1);
            } else {
                // With no saved settings, defaults are shown and an empty addLogin child is
                // appended to the given element, so the RADIUS panel still receives a node.
                check.setSelected(false);
                type_CB.setSelectedIndex(0);
                access.setSelectedIndex(0);
                addLogin = element.getOwnerDocument().createElement("addLogin");
                element.appendChild(addLogin);
            }
            radiusAttributes.setParams(addLogin);
        }
    }
}
