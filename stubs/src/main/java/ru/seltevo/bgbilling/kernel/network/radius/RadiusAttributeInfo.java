// Stand-in for the billing host: a dictionary entry of a RADIUS attribute.
package ru.seltevo.bgbilling.kernel.network.radius;

/** T: the type of the attribute's value. */
public class RadiusAttributeInfo<T>
{
    static final int INTEGER = 1;
    static final int STRING = 2;

    public final String name;
    /** -1 for a standard attribute. */
    public final int vendor;
    public final int type;
    final int dataType;

    RadiusAttributeInfo( String name, int vendor, int type, int dataType )
    {
        this.name = name;
        this.vendor = vendor;
        this.type = type;
        this.dataType = dataType;
    }

    @SuppressWarnings( "unchecked" )
    RadiusAttribute<T> newAttribute( String value )
    {
        return (RadiusAttribute<T>)( dataType == INTEGER ? new RadiusAttribute.RadiusAttributeInt( vendor, type, Integer.parseInt( value.trim() ) )
            : new RadiusAttribute.RadiusAttributeString( vendor, type, value ) );
    }
}
