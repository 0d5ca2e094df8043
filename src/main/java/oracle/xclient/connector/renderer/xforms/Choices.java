/*
 * Renders an XForms choices element as a ControllableNode in the xforms/cr namespace, carrying the
 * source element's unique id and a copy of its attributes. The node is appended under the
 * context's Parent node, and annotate then tags it with the CHOICES type. No visibility, event or
 * replaceability flags are set here.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xforms.doc.XFormsAbstractElement;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Choices extends JNIRenderer
{
  /**
   * renderXMLContent calls this after the append attempt, so the type is the last field set.
   */
  public void annotate(ControllableNode n)
  {
    n.type = JNIConstants.CHOICES;
  }

  public Node renderXMLContent(JNIRenderingContext context, Node data)
  {
    Node parent = (Node) context.getProperty("Parent");
    Document doc = (Document) context.getProperty ("XMLDocument");

    XFormsAbstractElement el = (XFormsAbstractElement) data;

    // allocate a controlable node
    ControllableNode n = new ControllableNode(data.getLocalName(),
                                        null, data.getLocalName(), "http://www.w3.org/2002/xforms/cr" );

    // set the values in the node
    // from the view
    n.uniqueid = el.getUniqueId();

    // Attributes keep their namespace URIs, so namespaced source attributes stay namespaced on the
    // copy.
    NamedNodeMap attrs = data.getAttributes();
    for( int i=0; i< attrs.getLength(); i++)
    {
      Attr a = (Attr) attrs.item(i);

      ((XMLElement)n).setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
    }

    // put it into the node
    try
    {
      // A DOMException on append is printed and swallowed, so the node is still annotated and
      // returned even if it was not attached.
      parent.appendChild(n);
    } catch(DOMException e)
    {
      e.printStackTrace();
      System.out.println(e);
    }

    // annotate the element
    annotate(n);

    return n;
  }

  public void     postRenderXMLContent(JNIRenderingContext context, Node  data)
  {
  }
}
