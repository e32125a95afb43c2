// Stand-in for the billing host: the login password generator.
package ru.seltevo.bgbilling.server.util;

import java.security.SecureRandom;

import ru.seltevo.common.Preferences;

public class PswdGen
{
    private static final SecureRandom random = new SecureRandom();

    /** A password of digits, "pswd.length" of the module setup long (8 by default). */
    public static String generatePasswordRTU( Preferences moduleSetup )
    {
        StringBuilder result = new StringBuilder();
        for( int i = moduleSetup.getInt( "pswd.length", 8 ); i > 0; i-- )
            result.append( random.nextInt( 10 ) );
        return result.toString();
    }
}
