// Stand-in for the billing host: mail; a message is written as a file to the folder of the setting "mail.dir".
package seltevo.billing.server.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class MailMsg
{
    private final Path dir;

    public MailMsg( Setup setup )
    {
        dir = Paths.get( setup.get( "mail.dir", "mail" ) );
    }

    /** Nothing is sent without an address. */
    public void sendMessage( String to, String subject, String text )
    {
        if( Utils.isBlankString( to ) )
            return;
        try
        {
            Files.createDirectories( dir );
            Path file = Files.createTempFile( dir, "mail-", ".txt" );
            Files.write( file, ( "To: " + to + "\nSubject: " + subject + "\n\n" + text + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( IOException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
