/*
 * Renders XForms help, alert and hint elements as ControllableNodes whose type follows the
 * element's local name. Ids work as in Control.setValues: the element's unique id outside a
 * repeat, or an id from the repeatnodes table inside one, with the element's id kept as repeatid.
 * When the element has a non-empty ref, its text comes from Item.getItemValue for the current
 * repeat row. Attributes are copied, the node is appended under Parent, and its event mask is
 * cleared.
 */
package oracle.xclient.connector.renderer.xforms;

import java.util.Vector;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.JNIException;
import oracle.xclient.connector.LabelManager;
import oracle.xclient.connector.RepeatNodes;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xforms.doc.XFormsAbstractElement;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class HelpHintAlert extends JNIRenderer
{
  public Node renderXMLContent(JNIRenderingContext context, Node data) throws JNIException
  {
    Node parent = (Node) context.getProperty("Parent");
    Document doc = (Document) context.getProperty ("XMLDocument");
    XFormsAbstractElement el = (XFormsAbstractElement) data;

    LabelManager labelmap = (LabelManager) context.getProperty ("Labelmap");

    ControllableNode n = null;

    String text = null;
    String name = data.getLocalName();
    // Any name other than help or alert falls to the last branch, so a local name such as label
    // would also become a HINT node.
    if(name.equals("help"))
    {
      // allocate a controlable node
      n = new ControllableNode("help", null, "help", "http://www.w3.org/2002/xforms/cr" );
      n.type = JNIConstants.HELP;
    }
    else if(name.equals("alert"))
    {
      // allocate a controlable node
      n = new ControllableNode("alert", null, "alert", "http://www.w3.org/2002/xforms/cr" );
      n.type = JNIConstants.ALERT;
    } else
    {
      // allocate a controlable node
      n = new ControllableNode("hint", null, "hint", "http://www.w3.org/2002/xforms/cr" );
      n.type = JNIConstants.HINT;
    }

    n.isConditionalHidden = true;
    n.isEventSource = false;
    n.isConditionalAttrChange = false;

    Vector repeatvector = (Vector)context.getProperty("repeatvector");
    // set the values in the node
    // from the view
    if(repeatvector == null)
    {
      n.uniqueid = el.getUniqueId();
    }
    else
    {
      // put the node into the repeat table
      RepeatNodes repeatcontrols = (RepeatNodes) context.getProperty("repeatnodes");

      n.repeatid = el.getUniqueId();
      // now put the controllable into the repeatcontrols table
      String uid =  repeatcontrols.putNode(n); 
      n.uniqueid = uid;
    }

    if(n.value == null)
    {
      String lref = ((Element)data).getAttribute("ref");
      // Text is fetched only when ref is non-null and non-empty; otherwise value is left
      // unchanged.
      if((lref != null) && (lref.length() > 0))
      {
        // The repeat vector is passed as is, and it is null outside a repeat.
        text = Item.getItemValue(data, repeatvector, null);
        n.value = text;
      }
    }

    NamedNodeMap attrs = data.getAttributes();
    for( int i=0; i< attrs.getLength(); i++)
    {
      Attr a = (Attr) attrs.item(i);
      ((XMLElement)n).setAttributeNS(a.getNamespaceURI(),
                                     a.getName(), a.getValue());
    }

    // Unlike Control, there is no catch here, so a DOMException from appendChild propagates to the
    // caller.
    parent.appendChild(n);

    // The mask is cleared after the append, so help, hint and alert nodes report no events.
    n.eventsBitMask = 0 ;

    return n;
  }


  public void     postRenderXMLContent(JNIRenderingContext context, Node  data)
  {
  }
}
