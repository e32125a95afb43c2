// Stand-in for the billing host: tariff tree node with the voice time rounding (data "first=..\nstep=..\nuse_for_auth=0|1").
package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import ru.seltevo.bgbilling.kernel.tariff.tree.client.DefaultTariffTreeNode;
import ru.seltevo.common.Preferences;

public class VoiceTariffConfigTreeNode extends DefaultTariffTreeNode
{
    private final JLabel view = new JLabel();
    private final JSpinner first = new JSpinner( new SpinnerNumberModel( 1, 0, 3600, 1 ) );
    private final JSpinner step = new JSpinner( new SpinnerNumberModel( 1, 1, 3600, 1 ) );
    private final JCheckBox auth = new JCheckBox( "Учитывать при авторизации" );

    @Override
    protected JPanel getEditorPanel()
    {
        JPanel editor = new JPanel();
        editor.add( new JLabel( "Первый интервал, с" ) );
        editor.add( first );
        editor.add( new JLabel( "далее шаг, с" ) );
        editor.add( step );
        editor.add( auth );
        return editor;
    }

    @Override
    public Component getView()
    {
        Preferences data = new Preferences( getData(), "\n" );
        int[] rounding = rounding( data );
        view.setText( "Округление: первые " + rounding[0] + " с, далее по " + rounding[1] + " с"
            + ( data.getBoolean( "use_for_auth", false ) ? ", при авторизации" : "" ) );
        return view;
    }

    @Override
    protected void loadData()
    {
        Preferences data = new Preferences( getData(), "\n" );
        int[] rounding = rounding( data );
        first.setValue( rounding[0] );
        step.setValue( rounding[1] );
        auth.setSelected( data.getBoolean( "use_for_auth", false ) );
    }

    /** The first interval and the step as the server's tariff reads them: a missing first is the step. */
    private static int[] rounding( Preferences data )
    {
        int stepValue = Math.max( 1, data.getInt( "step", 1 ) );
        return new int[] { Math.max( 0, data.getInt( "first", stepValue ) ), stepValue };
    }

    @Override
    protected void serializeData()
    {
        setData( "first=" + first.getValue() + "\nstep=" + step.getValue() + "\nuse_for_auth=" + ( auth.isSelected() ? 1 : 0 ) );
    }
}
