// Stand-in for the billing host: the RADIUS dictionary, read from radius_dictionary.txt on the class path.
package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RadiusDictionary
{
    private static final Map<String, RadiusAttributeInfo<?>> byName = new HashMap<>();
    private static final Map<String, RadiusAttributeInfo<?>> byCode = new HashMap<>();

    static
    {
        // Lines "name type string|integer [vendor]"; '#' starts a comment.
        try( InputStream in = RadiusDictionary.class.getResourceAsStream( "/radius_dictionary.txt" ) )
        {
            for( String line : new String( in.readAllBytes(), StandardCharsets.UTF_8 ).split( "\n" ) )
            {
                String[] parts = line.replaceAll( "#.*", "" ).trim().split( "\\s+" );
                if( parts.length < 3 )
                    continue;
                RadiusAttributeInfo<?> info = new RadiusAttributeInfo<>( parts[0], parts.length > 3 ? Integer.parseInt( parts[3] ) : -1,
                    Integer.parseInt( parts[1] ), "integer".equals( parts[2] ) ? RadiusAttributeInfo.INTEGER : RadiusAttributeInfo.STRING );
                byName.put( info.name, info );
                byCode.put( info.vendor + ":" + info.type, info );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    public static RadiusAttributeInfo<?> findAttributeInfo( String name )
    {
        return byName.get( name );
    }

    static RadiusAttributeInfo<?> getAttributeInfo( int vendor, int type )
    {
        return byCode.get( vendor + ":" + type );
    }

    /** Whether the dictionary has the attribute with this data type (1 integer, 2 string). */
    public static boolean checkAttribute( int vendor, int type, int dataType )
    {
        RadiusAttributeInfo<?> info = getAttributeInfo( vendor, type );
        return info != null && info.dataType == dataType;
    }

    /** The attribute of that name with the value given as text; null for an unknown name or a bad number. */
    public static RadiusAttribute<?> newRadiusAttribute( String name, String value )
    {
        RadiusAttributeInfo<?> info = byName.get( name );
        try
        {
            return info == null ? null : info.newAttribute( value );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }
}
