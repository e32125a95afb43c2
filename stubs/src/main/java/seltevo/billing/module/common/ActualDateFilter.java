// Stand-in for the billing host: "items in effect on a date" filter of a service panel; enabled by its check box.
package seltevo.billing.module.common;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.common.TimeUtils;
import seltevo.billing.module.services.ServicePanel;

public class ActualDateFilter extends JPanel
{
    private final JCheckBox check = new JCheckBox( "Действующие на дату" );
    private final BGTextField date = new BGTextField();
    private Calendar calendar = new GregorianCalendar();

    /** A change of the filter reloads the owner. */
    public ActualDateFilter( ServicePanel owner )
    {
        date.setColumns( 8 );
        add( check );
        add( date );
        updateDate();
        setEnabled( false );
        check.addActionListener( e -> {
            setEnabled( check.isSelected() );
            owner.setData();
        } );
        date.addActionListener( e -> owner.setData() );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        date.setEnabled( enabled );
    }

    /** Reads the typed date; an unreadable one is replaced by the last good date. */
    public void updateDate()
    {
        Calendar typed = TimeUtils.convertStringToCalendar( date.getText() );
        if( typed != null )
            calendar = typed;
        date.setText( TimeUtils.format( calendar, TimeUtils.DATE_FORMAT ) );
    }

    public Calendar getDateCalendar()
    {
        return calendar;
    }
}
