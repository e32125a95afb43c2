// Stand-in for the billing host: a month chooser.
package seltevo.billing.module.common;

import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import ru.seltevo.common.TimeUtils;

public class BGControlPanelMonth extends JPanel
{
    private final JSpinner month = new JSpinner( new SpinnerDateModel() );

    public BGControlPanelMonth()
    {
        month.setEditor( new JSpinner.DateEditor( month, "MM.yyyy" ) );
        add( month );
    }

    /** The first day of the chosen month, dd.MM.yyyy. */
    public String getDateString()
    {
        return TimeUtils.format( (Date)month.getValue(), "01.MM.yyyy" );
    }
}
