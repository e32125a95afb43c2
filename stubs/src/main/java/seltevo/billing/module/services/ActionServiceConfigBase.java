// Stand-in for the billing host: the module's "settings" menu action, opening its settings screens in a window.
package seltevo.billing.module.services;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class ActionServiceConfigBase extends AbstractAction
{
    /** The host puts the module's settings screens here. */
    public final JTabbedPane tabs = new JTabbedPane();

    public ActionServiceConfigBase()
    {
        super( "Настройка модуля" );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        JFrame frame = new JFrame( String.valueOf( getValue( NAME ) ) );
        frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        frame.add( tabs );
        frame.setSize( 900, 600 );
        frame.setVisible( true );
    }
}
