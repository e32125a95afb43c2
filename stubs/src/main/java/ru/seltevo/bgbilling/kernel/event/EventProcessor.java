// Stand-in for the billing host: the event bus; events go to the listeners added to it.
package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class EventProcessor
{
    private static final EventProcessor instance = new EventProcessor();

    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    public static EventProcessor getInstance()
    {
        return instance;
    }

    public void addListener( Consumer<Event> listener )
    {
        listeners.add( listener );
    }

    public void request( Event event )
    {
        Logger.getLogger( EventProcessor.class ).info( "Event " + event );
        for( Consumer<Event> listener : listeners )
            listener.accept( event );
    }
}
