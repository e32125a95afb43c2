// Stand-in for the billing host: OK and Cancel buttons (commands "ok", "cancel").
package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class BGButtonPanelOkCancel extends JPanel
{
    public BGButtonPanelOkCancel()
    {
        this( new String[][] { { "OK", "ok" }, { "Отмена", "cancel" } } );
    }

    /** Buttons of {title, command}. */
    protected BGButtonPanelOkCancel( String[][] buttons )
    {
        super( new FlowLayout( FlowLayout.RIGHT ) );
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
