// Stand-in for the billing host: the call module's authorisation part.
package seltevo.billing.server.call;

public class ModuleAuth
{
}
