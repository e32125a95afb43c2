// Stand-in for the billing host: a contract.
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.math.BigDecimal;

import seltevo.billing.server.tariff.TariffTreeSet;

public class Contract implements Serializable
{
    private int id;
    private String title;
    private int status;
    private BigDecimal balanceLimit = BigDecimal.ZERO;
    private int balanceMode;
    private transient TariffTreeSet tts;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /** 0: open. */
    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    /** The balance may not go below this limit. */
    public BigDecimal getBalanceLimit()
    {
        return balanceLimit;
    }

    public void setBalanceLimit( BigDecimal balanceLimit )
    {
        this.balanceLimit = balanceLimit;
    }

    /** 0: debit, 1: credit. */
    public int getBalanceMode()
    {
        return balanceMode;
    }

    public void setBalanceMode( int balanceMode )
    {
        this.balanceMode = balanceMode;
    }

    public TariffTreeSet getTts()
    {
        return tts;
    }

    public void setTts( TariffTreeSet tts )
    {
        this.tts = tts;
    }
}
