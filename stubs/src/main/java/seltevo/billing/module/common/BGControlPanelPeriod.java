// Stand-in for the billing host: a period of two dates (dd.MM.yyyy), either may be empty.
package seltevo.billing.module.common;

import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.common.TimeUtils;

public class BGControlPanelPeriod extends JPanel
{
    private final BGTextField date1 = new BGTextField();
    private final BGTextField date2 = new BGTextField();

    public BGControlPanelPeriod()
    {
        date1.setColumns( 8 );
        date2.setColumns( 8 );
        add( new JLabel( "с" ) );
        add( date1 );
        add( new JLabel( "по" ) );
        add( date2 );
    }

    public String getDateString1()
    {
        return date1.getText().trim();
    }

    public String getDateString2()
    {
        return date2.getText().trim();
    }

    public void setDateString1( String value )
    {
        date1.setText( value == null ? "" : value );
    }

    public void setDateString2( String value )
    {
        date2.setText( value == null ? "" : value );
    }

    public void setDateCalendar1( Calendar value )
    {
        date1.setText( TimeUtils.format( value, TimeUtils.DATE_FORMAT ) );
    }
}
