// Stand-in for the billing host: a RADIUS packet with its code, attributes and the options set while it is handled.
package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.HashMap;
import java.util.Map;

public class RadiusPacket extends RadiusAttributeSet
{
    /** A value kept with a packet while it is handled, never sent. */
    public static class RadiusPacketOption<T>
    {
        private final String name;

        public RadiusPacketOption( String name )
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private int code;
    private final Map<RadiusPacketOption<?>, Object> options = new HashMap<>();

    /** 1 Access-Request, 2 Access-Accept, 3 Access-Reject, 4 Accounting-Request, 5 Accounting-Response; 0 not set. */
    public RadiusPacket( int code )
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode( byte code )
    {
        this.code = code & 0xFF;
    }

    @SuppressWarnings( "unchecked" )
    public <T> T getOption( RadiusPacketOption<T> option )
    {
        return (T)options.get( option );
    }

    public <T> T getOption( RadiusPacketOption<T> option, T def )
    {
        T value = getOption( option );
        return value == null ? def : value;
    }

    public <T> void setOption( RadiusPacketOption<T> option, T value )
    {
        options.put( option, value );
    }
}
