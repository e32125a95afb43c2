// Stand-in for the billing host: a configuration read from "key=value" lines.
package ru.seltevo.common;

import java.util.Map;
import java.util.TreeMap;

public class Preferences extends ParameterMap
{
    private final Map<String, String> values = new TreeMap<>();

    public Preferences()
    {
    }

    /** Parses "key=value" entries separated by delim; lines starting with '#' are comments. */
    public Preferences( String data, String delim )
    {
        load( data, delim );
    }

    protected void load( String data, String delim )
    {
        values.clear();
        if( data == null )
            return;
        for( String line : data.split( java.util.regex.Pattern.quote( delim ) ) )
        {
            line = line.trim();
            int pos = line.indexOf( '=' );
            if( line.startsWith( "#" ) || pos <= 0 )
                continue;
            values.put( line.substring( 0, pos ).trim(), line.substring( pos + 1 ).trim() );
        }
    }

    public void set( String key, String value )
    {
        values.put( key, value );
    }

    @Override
    public String get( String key )
    {
        return values.get( key );
    }

    @Override
    public Map<String, String> getAll()
    {
        return values;
    }
}
