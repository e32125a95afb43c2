// Stand-in for the billing host: the listener's worker that handles one packet.
package ru.seltevo.bgbilling.kernel.network.radius;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

/** The stand-in has no listener threads: packets are handled in the caller's thread, one worker each. */
public class RadiusListenerWorker<N extends Nas<?, ?, ?>>
{
}
