// Stand-in for the billing host: the launcher's "radius FILE" command; the module's RADIUS processor answers the packets of a text file.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import seltevo.billing.server.radius.RadiusSetup;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.modules.voiceip.radius.VoiceIpRadiusProcessor;
import ru.seltevo.bgbilling.server.util.Setup;

public class RadiusLauncher
{
    private static final List<String> CODES = Arrays.asList( "", "Access-Request", "Access-Accept", "Access-Reject", "Accounting-Request",
        "Accounting-Response" );

    /** Runs after Launcher.configure: the settings, the database and the module are set up. */
    public static void main( String[] args ) throws Exception
    {
        int mid = Setup.getSetup().getInt( "mid", 1 );
        VoiceIpRadiusProcessor processor = new VoiceIpRadiusProcessor( new RadiusSetup( mid, moduleSetupText( mid ) ), mid );
        for( RadiusPacket request : parse( new String( Files.readAllBytes( Paths.get( args[0] ) ), StandardCharsets.UTF_8 ) ) )
        {
            RadiusPacket response = processor.process( request );
            System.out.println( CODES.get( request.getCode() ) + " -> " + ( response == null ? "no response\n" : CODES.get( response.getCode() ) + "\n" + response ) );
        }
        System.out.println( processor.getStatus() );
    }

    /** The module's setup as the host keeps it, back to its "key=value" text. */
    private static String moduleSetupText( int mid )
    {
        StringBuilder result = new StringBuilder();
        for( Map.Entry<String, String> e : Setup.getSetup().getModuleSetup( mid ).getAll().entrySet() )
            result.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
        return result.toString();
    }

    /** Packets separated by blank lines: the code's name, then "Attribute-Name=value" lines named as in the dictionary. */
    public static List<RadiusPacket> parse( String text )
    {
        List<RadiusPacket> result = new ArrayList<>();
        for( String block : text.trim().split( "\\n\\s*\\n" ) )
        {
            String[] lines = block.trim().split( "\\s*\\n\\s*" );
            int code = CODES.indexOf( lines[0] );
            if( code <= 0 )
                throw new IllegalArgumentException( "Unknown packet code: " + lines[0] );
            RadiusPacket packet = new RadiusPacket( code );
            for( int i = 1; i < lines.length; i++ )
            {
                int pos = lines[i].indexOf( '=' );
                RadiusAttribute<?> attribute = pos > 0 ? RadiusDictionary.newRadiusAttribute( lines[i].substring( 0, pos ), lines[i].substring( pos + 1 ) ) : null;
                if( attribute == null )
                    throw new IllegalArgumentException( "Unknown attribute or bad value: " + lines[i] );
                packet.addAttribute( attribute );
            }
            result.add( packet );
        }
        return result;
    }
}
