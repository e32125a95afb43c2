// Stand-in for the billing host: the version of a module, from the build.
package seltevo.billing.common;

public class VersionInfo
{
    private final String module;

    private VersionInfo( String module )
    {
        this.module = module;
    }

    public static VersionInfo getVersionInfo( String module )
    {
        return new VersionInfo( module );
    }

    public String getVersionString()
    {
        String version = VersionInfo.class.getPackage().getImplementationVersion();
        return module + " " + ( version != null ? version : "dev" );
    }
}
