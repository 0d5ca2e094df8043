/*
 * Renders an XForms case element as a ControllableNode in the xforms/cr namespace, copies its
 * attributes onto it and appends it under the context's Parent node. The node is marked as
 * conditionally hidden and replaceable, is not an event source, and has an event mask of zero. Its
 * visibility follows the selected attribute when that attribute is present.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xforms.doc.XFormsAbstractElement;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Case  extends JNIRenderer
{
  public Node renderXMLContent(JNIRenderingContext context, Node data)
  {
    Node parent = (Node) context.getProperty("Parent");
    Document doc = (Document) context.getProperty ("XMLDocument");

    // Cast needed for the unique id; data must be an XFormsAbstractElement or a ClassCastException
    // is thrown.
    XFormsAbstractElement el = (XFormsAbstractElement) data;

    // allocate a controlable node
    ControllableNode n = new ControllableNode(data.getLocalName(),
                                        null, data.getLocalName(), "http://www.w3.org/2002/xforms/cr" );

    n.isConditionalHidden = true;
    n.isReplaceable = true;
    n.isEventSource = false;
    n.isConditionalAttrChange = false;
    n.uniqueid = el.getUniqueId();
    n.type = JNIConstants.CASE;
    n.eventsBitMask = 0;

    NamedNodeMap attrs = data.getAttributes();
    // Every attribute, selected included, is copied with its namespace URI onto the new node.
    for( int i=0; i< attrs.getLength(); i++)
    {
      Attr a = (Attr) attrs.item(i);
      String name = a.getName();
      String value = a.getValue();
      if(name.equals("selected"))
      {
        // Comparison ignores case, so selected="TRUE" shows the case, while a value such as "no"
        // hides it.
        if(value.equalsIgnoreCase("true"))
          n.isVisible = true;
        else
          n.isVisible = false;
      }
      ((XMLElement)n).setAttributeNS(a.getNamespaceURI(), name, value);
    }

    // put it into the node
    parent.appendChild(n);

    return n;
  }

  public void     postRenderXMLContent(JNIRenderingContext context, Node  data)
  {
  }


}
