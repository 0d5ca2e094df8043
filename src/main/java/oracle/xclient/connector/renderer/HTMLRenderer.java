/*
 * Copies one source element into the output document under the XHTML namespace and attaches it to
 * the current parent taken from the rendering context.
 */
package oracle.xclient.connector.renderer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class HTMLRenderer extends JNIRenderer 
{
    public Node renderXMLContent(JNIRenderingContext jnirc, Node n) 
    {
    	Node e = (Node)jnirc.getProperty(JNIConstants.PARENT);
        Document d = (Document)jnirc.getProperty(JNIConstants.XMLDOCUMENT);
        // The parent and document must already be in the context. The source's qualified name is
        // kept, so <h:p> comes out as h:p in the XHTML namespace.
        Element newE = d.createElementNS(HTMLFactory.URI, n.getNodeName());
        // Copy all the attributes
        NamedNodeMap nnm = n.getAttributes();
        Attr attr;
        for(int i=0; i<nnm.getLength(); i++) 
            {
            	attr = (Attr)nnm.item(i);
	        // Unprefixed attributes carry a null namespace and are set without one, so class="x"
	        // is copied as a plain class attribute.
	        newE.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
            }
                    
        e.appendChild(newE);
        return newE;
    }
    public void postRenderXMLContent(JNIRenderingContext jnirc, Node n) 
    {
    }
}
