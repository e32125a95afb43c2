// Stand-in for the billing host: a picture of a random code for a web form, checked against the session.
package seltevo.billing.server.util.captcha;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Captcha
{
    private static final String KEY = Captcha.class.getName();
    private static final SecureRandom random = new SecureRandom();

    /** Writes a PNG of a new code into the response and keeps the code in the session. */
    public static void captcha( HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean noise )
    {
        String code = String.valueOf( 10000 + random.nextInt( 90000 ) );
        session.setAttribute( KEY, code );
        BufferedImage image = new BufferedImage( 120, 40, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 120, 40 );
        g.setColor( Color.BLACK );
        g.setFont( new Font( Font.MONOSPACED, Font.BOLD, 26 ) );
        g.drawString( code, 14, 30 );
        g.dispose();
        try
        {
            response.setContentType( "image/png" );
            ImageIO.write( image, "png", response.getOutputStream() );
        }
        catch( IOException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** Whether the value is the code of the session's last picture; the code is used up either way. */
    public static boolean validate( String value, HttpSession session )
    {
        Object code = session.getAttribute( KEY );
        session.removeAttribute( KEY );
        return code != null && code.equals( value == null ? null : value.trim() );
    }
}
