/*
 * Renders an XForms group as a ControllableNode of type GROUP with isGroup set, replacing
 * Control's shared rendering path. It reads only relevance and read-only state from the view,
 * without repeat rows. It leaves the value null, the event mask zero, and the node neither
 * conditionally hidden nor an event source. Source attributes are copied and the node is appended
 * under the context's Parent.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.view.RenderableXFormsUINode;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Group  extends Control
{
  public void annotate(ControllableNode n)
  {
    n.type = JNIConstants.GROUP;
  }

  public Node renderXMLContent(JNIRenderingContext context, Node data)
  {
    Node parent = (Node) context.getProperty("Parent");
    Document doc = (Document) context.getProperty ("XMLDocument");


    XFormsAbstractElement el = (XFormsAbstractElement) data;
    RenderableXFormsUINode node = (RenderableXFormsUINode) data;

    // allocate a controlable node
    ControllableNode n = new ControllableNode(data.getLocalName(),
                                        null, data.getLocalName(), "http://www.w3.org/2002/xforms/cr" );

    n.type = JNIConstants.GROUP;
    n.isGroup = true;
    try
    {
      // An XFormsException from isRelevant or isReadOnly is logged. If isRelevant throws, neither
      // visibility nor the readonly attribute is set.
      n.isVisible = node.isRelevant();

      String sreadonly = null;
      if(node.isReadOnly())
        sreadonly = "y";
      else
        sreadonly = "n";
      ((XMLElement)n).setAttributeNS("http://www.w3.org/2002/xforms/cr", "readonly", sreadonly);
    } catch(XFormsException e){ processException(e, el); };

    n.isConditionalHidden = false;
    n.isEventSource = false;
    n.isConditionalAttrChange = false;

    n.value = null;
    // set the values in the node
    n.uniqueid = el.getUniqueId();
    n.eventsBitMask = 0;

    NamedNodeMap attrs = data.getAttributes();
    for( int i=0; i< attrs.getLength(); i++)
    {
      Attr a = (Attr) attrs.item(i);
      ((XMLElement)n).setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue())
 ;
    }

    // put it into the node
    try
    {
      // A DOMException is printed and swallowed, so the node is returned even if it was not
      // attached.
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

}
