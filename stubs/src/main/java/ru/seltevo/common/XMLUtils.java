// Stand-in for the billing host: DOM and XPath helpers.
package ru.seltevo.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
    public static Document newDocument()
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    public static Document parseDocument( java.io.InputStream in )
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    public static Element createElement( Element parent, String name )
    {
        Element result = parent.getOwnerDocument().createElement( name );
        parent.appendChild( result );
        return result;
    }

    /** The elements an XPath expression selects from a node. */
    public static List<Element> selectElements( Node node, String path )
    {
        List<Element> result = new ArrayList<>();
        try
        {
            NodeList list = (NodeList)XPathFactory.newInstance().newXPath().evaluate( path, node, XPathConstants.NODESET );
            for( int i = 0; i < list.getLength(); i++ )
            {
                if( list.item( i ) instanceof Element )
                    result.add( (Element)list.item( i ) );
            }
        }
        catch( Exception e )
        {
            throw new IllegalArgumentException( path, e );
        }
        return result;
    }

    public static Element selectElement( Node node, String path )
    {
        List<Element> list = selectElements( node, path );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /** The first element of the document with that name. */
    public static Element getElement( Document doc, String name )
    {
        NodeList list = doc.getElementsByTagName( name );
        return list.getLength() > 0 ? (Element)list.item( 0 ) : null;
    }

    public static Node getNode( Document doc, String name )
    {
        return getElement( doc, name );
    }

    public static String getAttribute( Node node, String name, String def )
    {
        if( node instanceof Element && ( (Element)node ).hasAttribute( name ) )
            return ( (Element)node ).getAttribute( name );
        return def;
    }
}
