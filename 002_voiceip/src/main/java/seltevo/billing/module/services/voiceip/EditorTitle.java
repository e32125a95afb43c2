/*
 * Swing panel that edits a single name and sends it to the server. Callers set the action name and
 * the initial text. On OK it checks the name, sends a request carrying the inherited module,
 * module id and id, and hides itself once the reply status passes. Cancel only hides it.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.common.Request;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class EditorTitle extends BGPanel {
    /**
     * Action name sent with the request; it stays null until setAction is called.
     */
    private String action = null;
    BGButtonPanelOkCancel bGControlPanel_05 = new BGButtonPanelOkCancel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JTextField title = new JTextField();
    TitledBorder titledBorder1;

    public EditorTitle() {
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        titledBorder1 = new TitledBorder(BorderFactory.createLineBorder(new Color(153, 153, 153), 2), " \u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440 ");
        this.setBorder(titledBorder1);
        this.setLayout(gridBagLayout1);
        // Button clicks are routed by their action command, ok or cancel.
        bGControlPanel_05.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bGControlPanel_05_actionPerformed(e);
            }
        });
        this.add(title,    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        this.add(bGControlPanel_05,    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    }

    /**
     * A null value leaves the current text unchanged.
     */
    public void setTitle(String value) {
        if(value != null)
            title.setText(value);
    }

    public void setAction(String value) {
        action = value;

    }

    void bGControlPanel_05_actionPerformed(ActionEvent e) {
        final String actionCommand = e.getActionCommand();
        if("ok".equals(actionCommand)) {
            // Trimming makes a blank or spaces-only name count as missing, and then no request is
            // sent.
            if(title.getText().trim().length() == 0) {
                ClientUtils.showErrorMessageDialog("Не введено наименование");
                return;
            }
            Request request = new Request();
            request.setModule(module);
            request.setAction(action);
            request.setModuleId(getModuleId());
            request.setAttribute("id", id);
            // The trimmed text is sent, so "  abc " goes out as "abc".
            request.setAttribute("title", title.getText().trim());
            // On a failed status the panel stays visible, so the name can be corrected and sent
            // again.
            if (ClientUtils.checkStatus(getDocument(request))) {
                this.setVisible(false);
            }
        } else if("cancel".equals(actionCommand)) {
            this.setVisible(false);
        }
    }
}
