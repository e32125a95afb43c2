// Stand-in for the billing host: tariff tree node with the voice time rounding (data "first=..\nstep=..\nuse_for_auth=0|1"),
// the times read as the server's VoiceTariffConfig reads them.
package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import ru.seltevo.bgbilling.kernel.tariff.tree.client.DefaultTariffTreeNode;
import ru.seltevo.common.Preferences;
import seltevo.billing.server.tariff.VoiceTariffConfig;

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
        VoiceTariffConfig rounding = new VoiceTariffConfig( data.getAll() );
        view.setText( "Округление: первые " + rounding.getFirst() + " с, далее по " + rounding.getStep() + " с"
            + ( data.getBoolean( "use_for_auth", false ) ? ", при авторизации" : "" ) );
        return view;
    }

    @Override
    protected void loadData()
    {
        Preferences data = new Preferences( getData(), "\n" );
        VoiceTariffConfig rounding = new VoiceTariffConfig( data.getAll() );
        first.setValue( rounding.getFirst() );
        step.setValue( rounding.getStep() );
        auth.setSelected( data.getBoolean( "use_for_auth", false ) );
    }

    @Override
    protected void serializeData()
    {
        setData( "first=" + first.getValue() + "\nstep=" + step.getValue() + "\nuse_for_auth=" + ( auth.isSelected() ? 1 : 0 ) );
    }
}
