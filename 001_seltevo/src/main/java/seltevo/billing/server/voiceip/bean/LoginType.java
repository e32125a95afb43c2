/*
 * Holds one login type's settings: title, comment, tariff modes, balance recalculation and filter
 * modes, four find-mode numbers, two flags and a free-text attribute block. LoginTypeManager fills
 * every field from a row of its table and writes all of them back. The initial values set here
 * therefore matter only for objects built in code and saved without setting every field.
 */
package seltevo.billing.server.voiceip.bean;

import ru.seltevo.common.model.ListItem;

public class LoginType implements ListItem
{
    private int id;
    private String title;
    private String comment;
    /**
     * Defaults of 1 incoming and 2 outgoing last only until a setter or a loaded row replaces
     * them; stored in in_tariff_mode and out_tariff_mode.
     */
    private int incomingTariffMode = 1;
	private int outgoingTariffMode = 2;

    /**
     * Stored in columns brm and dc_filter by LoginTypeManager.
     */
    private int balanceRecalcMode = 0;
    private int useDcFilterMode = 0;

	/**
	 * Stored in columns fm_auo, fm_aui, fm_aco and fm_aci respectively; all start at 0.
	 */
	private int findModeAuthOut = 0;
	private int findModeAuthIn  = 0;
	private int findModeAcctOut = 0;
	private int findModeAcctIn  = 0;

	/**
	 * Both flags start true, so a new type saved without setting them stores true in pswd_check
	 * and ignore_account.
	 */
	private boolean checkPassword = true;
    private boolean ignoreAccount = true;
    /**
     * Text of name=value lines; LoginTypeManager.getAttributesMap splits it by line and at the
     * first '=' of each line.
     */
    private String attributes;


    public boolean isIgnoreAccount()
    {
        return ignoreAccount;
    }

    public void setIgnoreAccount(boolean ignoreAccount)
    {
        this.ignoreAccount = ignoreAccount;
    }

    public int getBalanceRecalcMode()
    {
        return balanceRecalcMode;
    }

    public void setBalanceRecalcMode(int balanceRecalcMode)
    {
        this.balanceRecalcMode = balanceRecalcMode;
    }

    public boolean isCheckPassword()
    {
        return checkPassword;
    }

    public void setCheckPassword(boolean checkPassword)
    {
        this.checkPassword = checkPassword;
    }

    public int getFindModeAcctIn()
	{
		return findModeAcctIn;
	}

	public void setFindModeAcctIn(int findModeAcctIn)
	{
		this.findModeAcctIn = findModeAcctIn;
	}

	public int getFindModeAcctOut()
	{
		return findModeAcctOut;
	}

	public void setFindModeAcctOut(int findModeAcctOut)
	{
		this.findModeAcctOut = findModeAcctOut;
	}

	public int getFindModeAuthIn()
	{
		return findModeAuthIn;
	}

	public void setFindModeAuthIn(int findModeAuthIn)
	{
		this.findModeAuthIn = findModeAuthIn;
	}

	public int getFindModeAuthOut()
	{
		return findModeAuthOut;
	}

	public void setFindModeAuthOut(int findModeAuthOut)
	{
		this.findModeAuthOut = findModeAuthOut;
	}

	public int getIncomingTariffMode()
	{
		return incomingTariffMode;
	}

	public void setIncomingTariffMode(int incomingTariffMode)
	{
		this.incomingTariffMode = incomingTariffMode;
	}

	public int getOutgoingTariffMode()
	{
		return outgoingTariffMode;
	}

	public void setOutgoingTariffMode(int outgoingTariffMode)
	{
		this.outgoingTariffMode = outgoingTariffMode;
	}

    public int getUseDcFilterMode()
    {
        return useDcFilterMode;
    }

    public void setUseDcFilterMode(int useDcFilterMode)
    {
        this.useDcFilterMode = useDcFilterMode;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Final, so subclasses cannot change how the attribute text is read or stored.
     */
    public final String getAttributes()
    {
        return attributes;
    }

    public final void setAttributes(String attributes)
    {
        this.attributes = attributes;
    }
}
