/*
 * Edits the general settings of one login. setData loads them with a GeneralLoginInfo request, and
 * setDocument copies the reply into the fields. updateData checks that the two password fields
 * match and sends the edited values back as UpdateLoginInfo. The login type list is fetched once,
 * on the first setData, guarded by the inherited init flag. After each load both password fields
 * hold a fixed mask, and a password is sent only when the fields no longer hold it.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Общий раздел услуги VoIP
 */

public class SPP_General extends ServicePanel {
    private BGControlPanelPeriod period = new BGControlPanelPeriod();
    /**
     * First of the two password fields. updateData requires it to match jPasswordField2 character
     * for character, and its text decides whether a password is sent at all.
     */
    private JPasswordField jPasswordField1 = new JPasswordField();
    private JPasswordField jPasswordField2 = new JPasswordField();
    /**
     * When ticked, updateData adds set_pswd=1 to the request. setData clears it before every load.
     */
    private  JCheckBox generate = new JCheckBox("авто");
    private  BGComboBox<ComboBoxItem> object_CB = new BGComboBox<ComboBoxItem>();
    private  BGComboBox<ComboBoxItem> type_CB = new BGComboBox<ComboBoxItem>();
    private  BGTextField alias = new BGTextField();
    private  JComboBox<ComboBoxItem> access = new JComboBox<ComboBoxItem>();
    private  BGTextField login = new BGTextField();
    private  JTextArea comment = new JTextArea();
    private  BGComboBox<ComboBoxItem> brm_CB = new BGComboBox<ComboBoxItem>();
    private  BGComboBox<ComboBoxItem> dcFilterCB = new BGComboBox<ComboBoxItem>();

    public SPP_General() {
        try {
            // Exceptions from building the layout are only printed. The panel is still created,
            // and the combo items below are still added.
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Item ids 0 and 1 equal their list positions. This lets updateData send the selected
        // index and setDocument pick the index from the status attribute.
        access.addItem(new ComboBoxItem("0", "разрешен"));
        access.addItem(new ComboBoxItem("1", "запрещен"));

        brm_CB.addItem(new ComboBoxItem("0", "при каждом звонке"));
        brm_CB.addItem(new ComboBoxItem("1", "никогда"));

        dcFilterCB.addItem(new ComboBoxItem("0", "использовать"));
        dcFilterCB.addItem(new ComboBoxItem("1", "не использовать"));
    }

    private void jbInit()  throws Exception {
    	setLayout(new GridBagLayout());
    	setSize(new Dimension(764, 479));

		JPanel accessPanel = new JPanel();
		accessPanel.setLayout(new GridBagLayout());
		accessPanel.setBorder(new BGTitleBorder(" Доступ "));

		JPanel objectPanel = new JPanel(new GridBagLayout());
        objectPanel.setBorder(new BGTitleBorder(" Объект "));
		objectPanel.add(object_CB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		JPanel typePanel = new JPanel(new GridBagLayout());
        typePanel.setBorder(new BGTitleBorder(" Тип "));
		typePanel.add(type_CB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		JPanel aliasPanel = new JPanel();
    	aliasPanel.setLayout(new GridBagLayout());

		JPanel commentPanel = new JPanel();
    	commentPanel.setLayout(new GridBagLayout());
    	commentPanel.setBorder(new BGTitleBorder(" Комментарий "));
    	comment.setLineWrap(true);
    	comment.setWrapStyleWord(true);

		JPanel loginPanel = new JPanel();
	    loginPanel.setLayout(new GridBagLayout());
	    // The login is display only: it is disabled, not editable and never read by updateData.
	    login.setEnabled(false);
	    login.setEditable(false);
	    login.setColumns(10);
	    login.setHorizontalAlignment(SwingConstants.CENTER);
	    loginPanel.setBorder(new BGTitleBorder(" Логин "));
	    alias.setColumns(20);
	    aliasPanel.setBorder(new BGTitleBorder(" Алиасы "));

		JPanel passwordPanel = new JPanel();
	    passwordPanel.setBorder(new BGTitleBorder(" Пароль "));
	    passwordPanel.setLayout(new GridBagLayout());
        // Tiny minimum and preferred widths leave the width of the two fields to their 0.5
        // weights, so they share the row equally.
        jPasswordField2.setMinimumSize(new Dimension(4, 25));
        jPasswordField2.setPreferredSize(new Dimension(4, 25));
        jPasswordField1.setMinimumSize(new Dimension(4, 25));
        jPasswordField1.setPreferredSize(new Dimension(4, 25));

        loginPanel.add(login, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        aliasPanel.add(alias, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        passwordPanel.add(jPasswordField1, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        passwordPanel.add(jPasswordField2, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        passwordPanel.add(generate, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        accessPanel.add(access, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // Row 0 holds the login, the aliases and the period. The login panel has zero weight, so
        // its 150-pixel preferred width fixes its column.
        add(loginPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        loginPanel.setMinimumSize(new Dimension(150, 24));
        loginPanel.setPreferredSize(new Dimension(150, 24));
        add(aliasPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(period, new GridBagConstraints(2, 0, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        add(accessPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(passwordPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Rows 2 and 3 hold nothing, so GridBagLayout gives them no height and the type and object
        // panels follow row 1 directly.
        add(typePanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(objectPanel, new GridBagConstraints(1, 4, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Only the comment panel has vertical weight, so it takes all the extra height.
        add(commentPanel, new GridBagConstraints(0, 5, 3, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane commentScroll = new JScrollPane();
        commentPanel.add(commentScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        commentScroll.setViewportView(comment);
    }

    /**
     * Returns false, sending nothing, when the passwords differ or the period start is empty.
     * Otherwise returns whether the UpdateLoginInfo reply passes the status check.
     */
    public boolean updateData() {
        char[] pswd1 = jPasswordField1.getPassword();
        char[] pswd2 = jPasswordField2.getPassword();
        // Lengths are compared first so the loop can index both arrays. Two empty fields count as
        // matching.
        if(pswd1.length != pswd2.length) {
            ClientUtils.showErrorMessageDialog("Пароли не совпадают");
            return false;
        }
        for (int i = 0; i < pswd1.length; i++) {
            if(pswd1[i] != pswd2[i]) {
                ClientUtils.showErrorMessageDialog("Пароли не совпадают");
                return false;
            }
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateLoginInfo");
        request.setModuleId(getModuleId());
        request.setAttribute("lid", Utils.parseInt(id));
        request.setContractId(getContractId());

        // This check runs after the password check, so a mismatch is reported before a missing
        // start date. date2 is not checked.
        if(Utils.isEmptyString(period.getDateString1())) {
            ClientUtils.showErrorMessageDialog("Укажите начало периода!");
            return false;
        }
        request.setAttribute("date1", period.getDateString1());
        request.setAttribute("date2", period.getDateString2());
        // A positive inherited objectId takes precedence. For example, objectId 0 falls through to
        // the id selected in object_CB.
        if(objectId>0) {
        	request.setAttribute("object_id", objectId);
        }else {
        	request.setAttribute("object_id", ClientUtils.getIdFromComboBox(object_CB));
        }
        request.setAttribute("type", ClientUtils.getIdFromComboBox(type_CB));

        // Both fields still holding the mask set by setDocument means the password is unchanged,
        // so login_pswd is left out. Any other value, even an empty one, goes through
        // getLoginPassword and is sent.
        String pswd = new String(pswd1);
        if (!pswd.equals("****************")) {
            request.setAttribute("login_pswd", getLoginPassword(pswd));
        }
        if(generate.isSelected()) {
            request.setAttribute("set_pswd", "1");
        }
        // Sends the index, 0 or 1, which equals the item id. session is always 0.
        request.setAttribute("access", String.valueOf(access.getSelectedIndex()));
        request.setAttribute("session", "0");
        // The comment is trimmed; the alias is sent as typed.
        request.setAttribute("comment", comment.getText().trim());
        request.setAttribute("alias", alias.getText());

        return ClientUtils.checkStatus(getDocument(request));
    }

    /**
     * Applied to a changed password before it is sent. Here it returns the password as it is;
     * since the method is protected, a subclass can override it.
     */
    protected String getLoginPassword(String password) {
        return password;
    }

    public void setData() {
        // The flag is set before init, so the type list is requested only once and is not retried
        // even if that request fails.
        if(!init) {
            init = true;
            init();
        }

        // Cleared on every load so an earlier choice is not sent again.
        generate.setSelected(false);
        Request request = new Request();
        request.setModule(module);
        request.setAction("GeneralLoginInfo");
        request.setModuleId(getModuleId());
        request.setAttribute("lid", String.valueOf(id));
        // The reply goes to setDocument even if its status is bad; setDocument checks the status
        // itself.
        setDocument(getDocument(request));
    }

    private void init() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("LoginTypeList");
        req.setModuleId(getModuleId());
        Document doc = getDocument(req);
        if(ClientUtils.checkStatus(doc)) {
            ClientUtils.buildComboBox(type_CB, XMLUtils.selectElement(doc, "/data/list"),"");
        }
        // Inserted after the list is built, so it always sits at index 0. It is added even when
        // the request fails, which leaves this one choice.
        type_CB.insertItemAt(new ComboBoxItem("0", "По умолчанию"), 0);
    }

    /**
     * With a rejected document the fields keep their previous values, and only the object combo is
     * rebuilt, with object id 0.
     */
    public void setDocument(Document doc) {
        String oid = "0";
        if(ClientUtils.checkStatus(doc)) {
            Element node = XMLUtils.selectElement(doc, "//login");
            login.setText(XMLUtils.getAttribute(node, "login", ""));
            period.setDateString1(XMLUtils.getAttribute(node, "date1", null));
            // An empty or missing start date becomes the current date, so updateData's start-date
            // check passes unless the user clears it.
            if (Utils.isEmptyString(period.getDateString1())) {
                period.setDateCalendar1(new GregorianCalendar());
            }
            period.setDateString2(XMLUtils.getAttribute(node, "date2", null));
            // Status 0 selects index 0; any other value, for example 2, selects index 1.
            access.setSelectedIndex(XMLUtils.getAttribute(node, "status", "0").equals("0") ? 0 : 1);
            comment.setText(XMLUtils.getAttribute(node, "comment", ""));
            alias.setText(XMLUtils.getAttribute(node, "alias", ""));
            // DOM getAttribute returns an empty string for a missing attribute, not the 0 default
            // set above.
            oid = node.getAttribute("object_id");

            ClientUtils.setComboBoxSelection(type_CB, node.getAttribute("type"));
            ClientUtils.setComboBoxSelection(brm_CB, node.getAttribute("brm"));
            ClientUtils.setComboBoxSelection(dcFilterCB, node.getAttribute("udcf"));

            // Both fields get the same mask, which updateData treats as an unchanged password.
            jPasswordField1.setText("****************");
            jPasswordField2.setText("****************");
        }
        // Runs whether or not the document was accepted.
        buildObjectCombo(object_CB, true,oid);
    }

}
