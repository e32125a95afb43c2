// Stand-in for the billing host: typed access to a key=value configuration.
package ru.seltevo.common;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public abstract class ParameterMap
{
    public abstract String get( String key );

    /** All keys and values, sorted by key. */
    public abstract Map<String, String> getAll();

    /** The value, or def when the key is missing or its value empty. */
    public String get( String key, String def )
    {
        String value = get( key );
        return value == null || value.isEmpty() ? def : value;
    }

    public int getInt( String key, int def )
    {
        return Utils.parseInt( get( key ), def );
    }

    public long getLong( String key, long def )
    {
        return Utils.parseLong( get( key ), def );
    }

    public boolean getBoolean( String key, boolean def )
    {
        String value = get( key );
        if( Utils.isBlankString( value ) )
            return def;
        value = value.trim();
        return "1".equals( value ) || "true".equalsIgnoreCase( value ) || "yes".equalsIgnoreCase( value );
    }

    public BigDecimal getBigDecimal( String key, BigDecimal def )
    {
        try
        {
            return new BigDecimal( get( key ).trim() );
        }
        catch( Exception e )
        {
            return def;
        }
    }

    /** The keys under a prefix, with the prefix cut off. */
    public Map<String, String> sub( String prefix )
    {
        Map<String, String> result = new TreeMap<>();
        for( Map.Entry<String, String> e : getAll().entrySet() )
        {
            if( e.getKey().startsWith( prefix ) )
                result.put( e.getKey().substring( prefix.length() ), e.getValue() );
        }
        return result;
    }

    /**
     * The keys "prefix&lt;N&gt;.rest" grouped by N, each group with "rest" as its keys; "prefix&lt;N&gt;"
     * itself is the key "" of its group.
     */
    public Map<Integer, ParameterMap> subIndexed( String prefix )
    {
        Map<Integer, ParameterMap> result = new TreeMap<>();
        for( Map.Entry<String, String> e : sub( prefix ).entrySet() )
        {
            String key = e.getKey();
            int pos = key.indexOf( '.' );
            int index = Utils.parseInt( pos < 0 ? key : key.substring( 0, pos ), -1 );
            if( index < 0 )
                continue;
            Preferences group = (Preferences)result.computeIfAbsent( index, i -> new Preferences() );
            group.set( pos < 0 ? "" : key.substring( pos + 1 ), e.getValue() );
        }
        return result;
    }
}
