// Stand-in for the billing host: an event of the host's event bus.
package ru.seltevo.bgbilling.kernel.event;

public class Event
{
    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}
