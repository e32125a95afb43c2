// Stand-in for the billing host: the attributes of a RADIUS packet.
package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

public class RadiusAttributeSet
{
    protected final List<RadiusAttribute<?>> attributes = new ArrayList<>();

    /** The first attribute of the vendor and type, or null. */
    public RadiusAttribute<?> getAttribute( int vendor, int type )
    {
        List<RadiusAttribute<?>> list = getAttributes( vendor, type );
        return list == null ? null : list.get( 0 );
    }

    /** All attributes of the vendor and type in packet order, or null when there is none. */
    public List<RadiusAttribute<?>> getAttributes( int vendor, int type )
    {
        List<RadiusAttribute<?>> result = new ArrayList<>();
        for( RadiusAttribute<?> attribute : attributes )
        {
            if( attribute.vendor == vendor && attribute.type == type )
                result.add( attribute );
        }
        return result.isEmpty() ? null : result;
    }

    public int getIntAttribute( int vendor, int type, int def )
    {
        RadiusAttribute<?> attribute = getAttribute( vendor, type );
        if( attribute == null )
            return def;
        return attribute.getValue() instanceof Integer ? (Integer)attribute.getValue() : Utils.parseInt( attribute.toString(), def );
    }

    public String getStringAttribute( int vendor, int type, String def )
    {
        RadiusAttribute<?> attribute = getAttribute( vendor, type );
        return attribute == null ? def : attribute.toString();
    }

    /** Replaces the attributes of the vendor and type with one string attribute. */
    public void setStringAttribute( int vendor, int type, String value )
    {
        attributes.removeIf( attribute -> attribute.vendor == vendor && attribute.type == type );
        attributes.add( new RadiusAttribute.RadiusAttributeString( vendor, type, value ) );
    }

    public void addAttribute( RadiusAttribute<?> attribute )
    {
        attributes.add( attribute );
    }

    /** "Name=value" lines, named by the dictionary. */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        for( RadiusAttribute<?> attribute : attributes )
        {
            RadiusAttributeInfo<?> info = RadiusDictionary.getAttributeInfo( attribute.vendor, attribute.type );
            result.append( info != null ? info.name : attribute.vendor + ":" + attribute.type ).append( '=' ).append( attribute ).append( '\n' );
        }
        return result.toString();
    }
}
