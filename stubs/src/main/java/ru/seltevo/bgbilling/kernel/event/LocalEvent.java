// Stand-in for the billing host: an event handled within this server.
package ru.seltevo.bgbilling.kernel.event;

public class LocalEvent extends Event
{
}
