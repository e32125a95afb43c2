// Stand-in for the billing host: logins made for calls paid by card.
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.util.Date;

import seltevo.billing.server.card.bean.Card;

import ru.seltevo.common.Preferences;

public class CardCallUtils
{
    private final Connection con;
    private final int mid;

    public CardCallUtils( Connection con, int mid )
    {
        this.con = con;
        this.mid = mid;
    }

    /** Adds a login to the card's contract and returns its id. */
    public int createLogin( int cid, Card card, int type )
    {
        Login login = new Login();
        login.setCid( cid );
        login.setDate1( new Date() );
        login.setComment( "card" );
        return new LoginManager( con, mid ).addLogin( login, new Preferences() ).getId();
    }
}
