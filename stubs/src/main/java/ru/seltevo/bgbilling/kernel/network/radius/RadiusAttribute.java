// Stand-in for the billing host: a RADIUS attribute, standard (vendor -1) or a vendor's one.
package ru.seltevo.bgbilling.kernel.network.radius;

/**
 * Here only the string kind overrides clone, and toString gives the value's text, or "null" for a
 * null value.
 */
public abstract class RadiusAttribute<T>
{
    final int vendor;
    final int type;
    protected final T value;

    protected RadiusAttribute( int vendor, int type, T value )
    {
        this.vendor = vendor;
        this.type = type;
        this.value = value;
    }

    public T getValue()
    {
        return value;
    }

    /** The value as text. */
    @Override
    public String toString()
    {
        return String.valueOf( value );
    }

    public static class RadiusAttributeString extends RadiusAttribute<String>
    {
        public RadiusAttributeString( int vendor, int type, String value )
        {
            super( vendor, type, value );
        }

        @Override
        public RadiusAttributeString clone()
        {
            return new RadiusAttributeString( vendor, type, value );
        }
    }

    public static class RadiusAttributeInt extends RadiusAttribute<Integer>
    {
        public RadiusAttributeInt( int vendor, int type, int value )
        {
            super( vendor, type, value );
        }
    }
}
