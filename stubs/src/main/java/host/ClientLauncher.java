// Stand-in for the billing host: the desktop client's part of the launcher, "client SCREEN [arg]" opens one module screen.
package host;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternModuleTabPanel;
import ru.seltevo.bgbilling.kernel.tariff.tree.client.DefaultTariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;
import seltevo.billing.module.services.voiceip.*;
import seltevo.billing.module.tariff.ModuleRootTariffTreeNode;

/**
 * SCREEN is a class name below; arg is the contract id (ServicePropertiesPanel, ServiceReportPanel), the
 * destination id (EditorTitle, default "new"), the node data (tree nodes) or the pattern XML file
 * (PatternModuleTabPanelItemFactory; OK writes it back).
 */
public class ClientLauncher
{
    private static final String MODULE = "voiceip";
    private static final int MID = 1;

    private static final Map<String, Supplier<BGPanel>> PANELS = Map.of( "ServicePropertiesPanel", ServicePropertiesPanel::new,
        "ModuleDirectories", ModuleDirectories::new, "ServiceConfigGeographicCode", ServiceConfigGeographicCode::new,
        "VoiceIpServiceConfigNAS", VoiceIpServiceConfigNAS::new, "VoIPServiceConfigMonitor", VoIPServiceConfigMonitor::new,
        "ServiceConfigLog", ServiceConfigLog::new, "EditorTitle", EditorTitle::new, "ServiceReportPanel", ServiceReportPanel::new );

    private static final Map<String, Supplier<DefaultTariffTreeNode>> NODES = Map.of( "CallTypeTariffTreeNode", CallTypeTariffTreeNode::new,
        "MainTariffTreeNode", MainTariffTreeNode::new, "TariffConfigTreeNode", TariffConfigTreeNode::new );

    public static void main( String[] args ) throws IOException
    {
        Properties settings = new Properties();
        Path file = Path.of( System.getProperty( "host.conf", "stubs/host.conf" ) );
        if( Files.exists( file ) )
        {
            try( Reader reader = Files.newBufferedReader( file ) )
            {
                settings.load( reader );
            }
        }
        Request.server = settings.getProperty( "client.server", Request.server );
        String screen = args.length > 0 ? args[0] : "";
        SwingUtilities.invokeLater( () -> open( screen, args.length > 1 ? args[1] : null ) );
    }

    private static void open( String screen, String arg )
    {
        JComponent content;
        if( screen.equals( "ActionServiceConfig" ) )
        {
            ActionServiceConfig action = new ActionServiceConfig();
            for( String name : new String[] { "ModuleDirectories", "ServiceConfigGeographicCode", "VoiceIpServiceConfigNAS", "VoIPServiceConfigMonitor", "ServiceConfigLog" } )
                action.tabs.addTab( name, panel( name, null ) );
            action.actionPerformed( null );
            return;
        }
        else if( PANELS.containsKey( screen ) )
            content = panel( screen, arg );
        else if( NODES.containsKey( screen ) )
            content = treeNode( NODES.get( screen ).get(), arg );
        else if( screen.equals( "PatternModuleTabPanelItemFactory" ) )
            content = pattern( Path.of( arg == null ? "pattern.xml" : arg ) );
        else
        {
            System.err.println( "client SCREEN [arg]; SCREEN: " + PANELS.keySet() + " " + NODES.keySet() + " PatternModuleTabPanelItemFactory ActionServiceConfig" );
            return;
        }
        JFrame frame = new JFrame( screen );
        frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        frame.add( content );
        frame.setSize( 900, 600 );
        frame.setVisible( true );
    }

    private static JComponent panel( String screen, String arg )
    {
        BGPanel panel = PANELS.get( screen ).get();
        panel.init( MODULE, MID, Utils.parseInt( arg, -1 ) );
        JComponent content = panel;
        if( panel instanceof EditorTitle )
        {
            ( (EditorTitle)panel ).setAction( "UpdateDestinationTitle" );
            panel.setId( arg == null ? "new" : arg );
        }
        else if( panel instanceof ServicePanel )
        {
            ServicePanel service = (ServicePanel)panel;
            service.editorsTabbedPane.addTab( "Общие", new SPP_General() );
            service.editorsTabbedPane.addTab( "Пароль", new SPP_Password() );
            service.editorsTabbedPane.addTab( "Атрибуты RADIUS", new SPP_RadiusAttributes() );
            service.editorsTabbedPane.addTab( "Ограничение сессий", new SPP_ConnectLimit() );
            service.editorsTabbedPane.addTab( "Журнал подключений", new SPP_ConnectLog() );
            JToolBar tools = new JToolBar();
            button( tools, "Новый", service::newItem );
            button( tools, "Изменить", service::editItem );
            button( tools, "Удалить", service::deleteItem );
            button( tools, "Обновить", service::setData );
            content = new JPanel( new BorderLayout() );
            content.add( tools, BorderLayout.NORTH );
            content.add( panel );
        }
        panel.setData();
        return content;
    }

    private static void button( JToolBar tools, String title, Runnable command )
    {
        JButton button = new JButton( title );
        button.addActionListener( e -> command.run() );
        tools.add( button );
    }

    /** The node's view above its editor; OK stores the editor into the node's data and prints it. */
    private static JComponent treeNode( DefaultTariffTreeNode node, String data )
    {
        node.setData( data );
        if( node instanceof ModuleRootTariffTreeNode )
            ( (ModuleRootTariffTreeNode)node ).setModuleTitle( "VoIP (" + MODULE + ", " + MID + ")" );
        JPanel view = new JPanel();
        view.add( node.getView() );
        JButton ok = new JButton( "OK" );
        ok.addActionListener( e -> {
            node.saveEditor();
            System.out.println( node.getData() );
            view.removeAll();
            view.add( node.getView() );
            view.revalidate();
            view.repaint();
        } );
        JPanel content = new JPanel( new BorderLayout() );
        content.add( view, BorderLayout.NORTH );
        content.add( node.getEditor() );
        content.add( ok, BorderLayout.SOUTH );
        return content;
    }

    /** The pattern's module tabs over the pattern data <data><modules>..</modules></data> of a file; OK writes it back. */
    private static JComponent pattern( Path file )
    {
        PatternModuleTabPanel tabs = new PatternModuleTabPanel( new PatternModuleTabPanelItemFactory(), MID, "VoIP" );
        Document doc = XMLUtils.newDocument();
        doc.appendChild( doc.createElement( "pattern" ) );
        try( InputStream in = Files.exists( file ) ? Files.newInputStream( file ) : null )
        {
            if( in != null )
                doc.getDocumentElement().appendChild( doc.importNode( XMLUtils.parseDocument( in ).getDocumentElement(), true ) );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        tabs.setData( doc.getDocumentElement() );
        JButton ok = new JButton( "OK" );
        ok.addActionListener( e -> {
            Document out = XMLUtils.newDocument();
            out.appendChild( out.createElement( "data" ) );
            tabs.serialise( XMLUtils.createElement( out.getDocumentElement(), "modules" ) );
            LSSerializer serializer = ( (DOMImplementationLS)out.getImplementation() ).createLSSerializer();
            serializer.getDomConfig().setParameter( "xml-declaration", false );
            String text = serializer.writeToString( out );
            System.out.println( text );
            try
            {
                Files.writeString( file, text );
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        } );
        JPanel content = new JPanel( new BorderLayout() );
        content.add( tabs );
        content.add( ok, BorderLayout.SOUTH );
        return content;
    }
}
