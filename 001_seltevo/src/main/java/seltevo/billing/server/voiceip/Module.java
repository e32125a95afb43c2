/*
 * VoiceIP server module built on the generic call module: it adds its own server package, supplies
 * VoiceIpLoginManager for logins, and handles contract creation itself. When a new contract's
 * pattern enables addLogin for this module, a check run only reports whether a login can be added.
 * A real run creates the login with a generated password and the configured attributes, then
 * announces it after commit. Every other event goes to the parent module.
 */
package seltevo.billing.server.voiceip;

import seltevo.billing.server.voiceip.bean.VoiceIpLogin;
import seltevo.billing.server.voiceip.bean.VoiceIpLoginManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.modules.call.server.event.LoginUpdateEvent;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Модуль VoiceIP.
 */
public class Module extends seltevo.billing.server.call.Module
{
    public String[] getServerPackages()
    {
        // Both packages are listed, so classes in the shared call package are found as well.
        return new String[] { "seltevo.billing.server.voiceip", "seltevo.billing.server.call" };
    }

    @Override
    protected VoiceIpLoginManager getLoginManager( Connection con, int mid )
    {
        return new VoiceIpLoginManager( con, mid );
    }

    @Override
    public void moduleAction( ServerContext ctx, int mid, Event event )
            throws Exception
    {
        if( event instanceof ContractCreateEvent )
        {
            ContractCreateEvent event_ = (ContractCreateEvent) event;

            Connection con = ctx.getConnection();
            Document dataDoc = event_.getPattern().getData();

            // Selects this module's addLogin element only when it is enabled; with mid 5 the path
            // is data/modules/voiceip[@mid=5]/addLogin[@enable=1].
            Element addLogin = XMLUtils.selectElement( dataDoc, "data/modules/voiceip[@mid=" + mid + "]/addLogin[@enable=1]" );

            if( addLogin != null )
            {
                VoiceIpLoginManager loginManager = new VoiceIpLoginManager( con, mid );
                if( event_.isCheck() )
                {
                    // In check mode the availability result becomes the event's error and no login
                    // is created.
                    event_.setError( loginManager.checkLoginAvailable( Setup.getSetup().getModuleSetup( mid ) ) );
                }
                else
                {
                    ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup( mid );
                    // A non-null availability result here means no login is made, and nothing is
                    // reported on the event.
                    if( loginManager.checkLoginAvailable( moduleSetup ) == null )
                    {
                        VoiceIpLogin login = new VoiceIpLogin();
                        login.setCid( event_.getContractId() );
                        login.setDate1( new Date() );
                        login.setComment( "" );
                        // An access value of 0 sets the status flag to true; a missing or other
                        // value, default 1, sets it to false.
                        login.setStatus( Utils.parseInt( addLogin.getAttribute( "access" ), 1 ) == 0 );
                        login.setObjectId( 0 );
                        login.setType( Utils.parseInt( addLogin.getAttribute( "type" ), 1 ) );

                        String pswd = PswdGen.generatePasswordRTU( moduleSetup );
                        login.setPswd( pswd );
                        // The login returned by addLogin is used from here on, so its id is
                        // available for the attribute update and the event.
                        login = loginManager.addLogin( login, moduleSetup );

                        List<String[]> attributes = new ArrayList<>();
                        // Each attr element becomes a triple of attribute, value and realm; the
                        // update is skipped when there are none.
                        for( Element attribute : XMLUtils.selectElements( addLogin, "attributes/table/data/attr" ) )
                        {
                            String[] attr = new String[3];
                            attr[0] = attribute.getAttribute( "attribute" );
                            attr[1] = attribute.getAttribute( "value" );
                            attr[2] = attribute.getAttribute( "realm" );
                            attributes.add( attr );
                        }
                        if( attributes.size() > 0 )
                            loginManager.updateAttributes( login.getId(), attributes );

                        // Publishing after commit means listeners only see logins whose
                        // transaction succeeded.
                        ctx.publishAfterCommit( new LoginUpdateEvent( event_.getUserId(), mid, login ) );
                    }
                }
            }
        }
        else
        {
            super.moduleAction( ctx, mid, event );
        }
    }
}
