// Stand-in for the billing host: the module's directories, one chosen in a combo box and shown below it.
package seltevo.billing.module.services;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComboBox;

import ru.seltevo.bgbilling.client.common.BGPanel;
import seltevo.billing.module.tariff.directory.Directory;

public class ServiceModuleDirectories extends BGPanel
{
    private final JComboBox<Directory> combo = new JComboBox<>();

    public ServiceModuleDirectories()
    {
        setLayout( new BorderLayout() );
        add( combo, BorderLayout.NORTH );
        combo.addActionListener( e -> showDirectory() );
    }

    /** Hook: the module adds its directories. */
    protected void addDirs( JComboBox<Directory> combo )
    {
    }

    @Override
    public void setData()
    {
        addDirs( combo );
    }

    private void showDirectory()
    {
        Component shown = ( (BorderLayout)getLayout() ).getLayoutComponent( BorderLayout.CENTER );
        if( shown != null )
            remove( shown );
        Directory dir = (Directory)combo.getSelectedItem();
        if( dir != null )
        {
            dir.init( module, dir.getModuleId(), -1 );
            dir.setData();
            add( dir, BorderLayout.CENTER );
        }
        revalidate();
        repaint();
    }
}
