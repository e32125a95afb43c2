// Stand-in for the billing host: a contract was created.
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractCreatedEvent extends Event
{
    private final Contract contract;
    private final int userId;

    public ContractCreatedEvent( Contract contract, int userId )
    {
        this.contract = contract;
        this.userId = userId;
    }

    public Contract getContract()
    {
        return contract;
    }

    public int getUserId()
    {
        return userId;
    }
}
