// Stand-in for the billing host: the tariff trees of a contract with their periods.
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TariffTreeSet
{
    private final List<TariffModuleTree> trees = new ArrayList<>();
    private final List<Date[]> periods = new ArrayList<>();

    /** Adds a tree for the days date1..date2, either end open when null. */
    public void add( TariffModuleTree tree, Date date1, Date date2 )
    {
        trees.add( tree );
        periods.add( new Date[] { date1, date2 } );
    }

    /** The trees in force on the day of date, in the order they were added. */
    public List<TariffModuleTree> getTreeList( Date date )
    {
        java.sql.Date day = java.sql.Date.valueOf( new java.sql.Date( date.getTime() ).toString() );
        List<TariffModuleTree> result = new ArrayList<>();
        for( int i = 0; i < trees.size(); i++ )
        {
            Date[] period = periods.get( i );
            if( ( period[0] == null || !period[0].after( day ) ) && ( period[1] == null || !period[1].before( day ) ) )
                result.add( trees.get( i ) );
        }
        return result;
    }

    public TariffModuleTree getTree( Date date )
    {
        List<TariffModuleTree> list = getTreeList( date );
        return list.isEmpty() ? null : list.get( 0 );
    }
}
