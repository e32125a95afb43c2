// Stand-in for the billing host: Restore, OK, Cancel and Help buttons (commands "restore", "ok", "cancel", "help").
package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class BGButtonPanelRestoreOkCancelHelp extends JPanel
{
    public BGButtonPanelRestoreOkCancelHelp()
    {
        super( new FlowLayout( FlowLayout.RIGHT ) );
        String[][] buttons = { { "Восстановить", "restore" }, { "OK", "ok" }, { "Отмена", "cancel" }, { "Помощь", "help" } };
        for( String[] b : buttons )
        {
            JButton button = new JButton( b[0] );
            button.setActionCommand( b[1] );
            add( button );
        }
    }

    public void addActionListener( ActionListener listener )
    {
        for( Component button : getComponents() )
            ( (JButton)button ).addActionListener( listener );
    }
}
