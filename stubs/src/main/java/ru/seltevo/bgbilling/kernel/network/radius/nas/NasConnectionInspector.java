// Stand-in for the billing host: the watcher of a NAS's hanging connections; the stand-in runs none.
package ru.seltevo.bgbilling.kernel.network.radius.nas;

public class NasConnectionInspector
{
}
