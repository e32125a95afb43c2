// Stand-in for the billing host: a RADIUS processor of a module, as its NAS list knows it.
package ru.seltevo.bgbilling.kernel.network.radius;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;

/** C: the connection kind, N: the NAS kind, P: the module's session parameters. */
public interface RadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P>
{
}
