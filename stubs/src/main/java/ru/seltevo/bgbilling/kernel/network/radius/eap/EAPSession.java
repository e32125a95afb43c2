// Stand-in for the billing host: a RADIUS authentication by EAP.
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

public class EAPSession<N extends Nas<?, ?, ?>, P> extends RadiusSession<N, P>
{
    public EAPSession( String userName, RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams )
    {
        super( null, userName, userNameAttribute, sessionParams );
    }

    /**
     * The plain EAP method, GTC: EAP-Message (hex, "0x...") is a Response (code 2) of type 6 whose
     * data is the password.
     */
    @Override
    public boolean checkPassword( Nas<?, ?, ?> nas, RadiusAttributeSet request, RadiusAttributeSet response, String openPassw,
                                  byte[] secret, byte[] authenticator )
    {
        String message = request.getStringAttribute( -1, 79, "" ).replaceFirst( "^0x", "" );
        if( openPassw == null || !message.matches( "([0-9a-fA-F]{2}){5,}" ) )
            return false;
        byte[] eap = HexFormat.of().parseHex( message );
        return eap[0] == 2 && eap[4] == 6
            && new String( Arrays.copyOfRange( eap, 5, eap.length ), StandardCharsets.UTF_8 ).equals( openPassw );
    }
}
