// Stand-in for the billing host: a RADIUS authentication by HTTP digest (RFC 5090).
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

/**
 * In this stub the digest response is recomputed with MD5 from the request's attributes alone, and
 * the nas, response, secret and authenticator arguments are ignored.
 */
public class Digest5090RadiusSession<N extends Nas<?, ?, ?>, P> extends RadiusSession<N, P>
{
    public Digest5090RadiusSession( byte[] state, String userName, RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams )
    {
        super( state, userName, userNameAttribute, sessionParams );
    }

    /** Digest-Response is MD5(HA1:nonce[:nc:cnonce:qop]:HA2) with HA1 = MD5(user:realm:password), HA2 = MD5(method:uri). */
    @Override
    public boolean checkPassword( Nas<?, ?, ?> nas, RadiusAttributeSet request, RadiusAttributeSet response, String openPassw,
                                  byte[] secret, byte[] authenticator )
    {
        String qop = request.getStringAttribute( -1, 110, null );
        String ha1 = md5( request.getStringAttribute( -1, 115, userName ) + ":" + request.getStringAttribute( -1, 104, "" ) + ":" + openPassw );
        String ha2 = md5( request.getStringAttribute( -1, 108, "" ) + ":" + request.getStringAttribute( -1, 109, "" ) );
        String middle = qop == null ? "" : request.getStringAttribute( -1, 114, "" ) + ":" + request.getStringAttribute( -1, 113, "" ) + ":" + qop + ":";
        return openPassw != null && md5( ha1 + ":" + request.getStringAttribute( -1, 105, "" ) + ":" + middle + ha2 )
            .equalsIgnoreCase( request.getStringAttribute( -1, 103, "" ) );
    }

    private static String md5( String text )
    {
        try
        {
            return HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
