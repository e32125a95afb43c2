// Stand-in for the billing host: a contract is being created from a pattern; modules may check it first.
package ru.seltevo.bgbilling.kernel.event.events.system;

import seltevo.billing.server.contract.bean.ContractPattern;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractCreateEvent extends Event
{
    private final int userId;
    private final int contractId;
    private final ContractPattern pattern;
    private final boolean check;
    private String error;

    /** check: only ask whether the modules can do their part; contractId is 0 then. */
    public ContractCreateEvent( int userId, int contractId, ContractPattern pattern, boolean check )
    {
        this.userId = userId;
        this.contractId = contractId;
        this.pattern = pattern;
        this.check = check;
    }

    public int getUserId()
    {
        return userId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractPattern getPattern()
    {
        return pattern;
    }

    public boolean isCheck()
    {
        return check;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }
}
