/*
 * Base renderer for XForms form controls. It builds a ControllableNode in the xforms/cr namespace,
 * fills its value, visibility, read-only flag and id from the view through setValues, sets the
 * event mask, copies the source attributes, appends the node under the context's Parent and lets
 * the subclass's annotate set the control type. Inside a repeat, the context's repeatvector
 * selects the row, and the node is registered in the repeatnodes table, which supplies its id.
 * Failures while filling values are logged through processException rather than thrown, so a node
 * is still produced. Static helpers read help or hint text from child elements.
 */
package oracle.xclient.connector.renderer.xforms;

import java.util.Vector;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.JNICLogger;
import oracle.xclient.connector.JNIException;
import oracle.xclient.connector.RepeatNodes;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;
import oracle.xml.xforms.doc.ui.XFormsUIAbstractElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.view.RenderableXFormsUINode;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class Control    extends JNIRenderer
{
  /**
   * Subclasses set the control type here; it runs after the node has been appended.
   */
  abstract public void annotate(ControllableNode n);
  public Node renderXMLContent(JNIRenderingContext context, Node data)  throws JNIException
  {
    Node parent = (Node) context.getProperty ("Parent");

    // data must be both a RenderableXFormsUINode and an XFormsAbstractElement, or these casts
    // throw ClassCastException.
    RenderableXFormsUINode node = (RenderableXFormsUINode) data;
    XFormsAbstractElement el = (XFormsAbstractElement) data;

    // allocate a controlable node
    ControllableNode n = new ControllableNode(data.getLocalName(),
                                        null, data.getLocalName(), "http://www.w3.org/2002/xforms/cr" );


    try
    {
      String value = null;

      n.isConditionalHidden = true;
      n.isEventSource = true;
      n.isConditionalAttrChange = false;
      // set the values in the node
      // from the view
      setValues(node, el, context, n); 


      // The mask combines BASE_EVENTS with the DOM_HINT and DOM_HELP bits.
      n.eventsBitMask = JNIConstants.BASE_EVENTS  ;
      n.eventsBitMask  |= JNIConstants.DOM_HINT | JNIConstants.DOM_HELP;

      if(n.helpContent != null)
        n.eventsBitMask  |= JNIConstants.DOM_HELP;
      if(n.hintContent != null)
        n.eventsBitMask  |= JNIConstants.DOM_HINT;

    } catch(Throwable t)
    {
      // Any failure in setValues or mask setup is logged, not rethrown; the node keeps whatever
      // fields were set before the failure and rendering continues.
      processException(t, el);
    }

    // Copied after setValues, so a source attribute with the same namespace and name as the
    // readonly one would replace it.
    NamedNodeMap attrs = data.getAttributes();
    for( int i=0; i< attrs.getLength(); i++)
    {
      Attr a = (Attr) attrs.item(i);
      ((XMLElement)n).setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
    }

    // put it into the node
    try
    {
      // A DOMException here is printed and swallowed; annotate still runs and the node is
      // returned.
      parent.appendChild(n);
    } catch(DOMException e)
    {
      e.printStackTrace();
      System.out.println(e);
    }


    annotate(n);

    return n;
  }

  // general handler method to process exceptions when trying to set up the ControllableNodes 
  public static void processException(Throwable t, XFormsAbstractElement n)
  {
    String msg1 = "There was an XFormsException while trying to create ControllableNode ";
    // Only the wording differs between an XFormsException and any other throwable.
    if(t instanceof  XFormsException)
      msg1 = "There was an XFormsException while trying to create ControllableNode ";  
    else
      msg1 = "There was a throwable caught while trying to create ControllableNode ";  
	
    // Angle brackets are written as entities, so the log holds &lt;...&gt; text rather than
    // markup.
    String msg = "The error occurred while trying to render node &lt;" + ((XMLElement)n).getLocalName();
  	
    NamedNodeMap attrs = ((XMLElement)n).getAttributes();
    for(int k=0, len=attrs.getLength(); k < len; k++ )
    {
      Attr a = (Attr) attrs.item(k);
      msg += " " + a.getName() + "=\"" + a.getValue() + "\"";
    }
    msg += "&gt;";
  	  
    JNICLogger.logMessage(JNICLogger.lsError, msg);
    JNICLogger.logMessage(JNICLogger.lsError, msg1 + ((XMLElement)n).getLocalName() + ", with XForms id=" + 
                          n.getUniqueId() + ". " + t.getMessage());
    JNICLogger.logTrace(JNICLogger.lsDebug3, t);
  }

  public void     postRenderXMLContent(JNIRenderingContext context, Node  data)
  {
  }

  /**
   * Finds text for a child element named localName, such as hint or help. It first tries literal
   * text through the two-argument overload. If there is none, it takes the value of the node that
   * a matching child references, evaluated against a copy of the repeat vector when inside a
   * repeat. Returns null when neither yields anything.
   */
  public  static String getNodeContent(JNIRenderingContext cxt, Node node, String localName) throws JNIException
  {
    String content = null;

    content = getNodeContent(node, localName);
    if(content != null)
      return content;

    // the hint or help could have a ref element...
    Vector repeatvector = (Vector)cxt.getProperty("repeatvector");

    NodeList childNodes = node.getChildNodes();
    int count = childNodes.getLength();
    for (int i = 0; i < count; i++)
    {
      Node child = childNodes.item(i);
      String locName = child.getLocalName();
      if(locName != null && locName.equals(localName))
      {
        XFormsReferrerAbstractElement absRef =  null;
        Node refNode = null;

        try {
          // Children that are not XFormsUIAbstractElement are skipped through the caught
          // ClassCastException.
          absRef = (XFormsUIAbstractElement) child;
        }  catch(ClassCastException ce)
          {
          }
          if(absRef != null)
          {
            // An XFormsException while resolving the reference is ignored, and the search moves on
            // to the next matching child.
            try {
              if(repeatvector == null)
                refNode = absRef.getReferencedNode();
              else
                refNode = absRef.getReferencedNode((Vector)repeatvector.clone());
              if(refNode != null)
                return refNode.getNodeValue();
            }  catch  (XFormsException cex){};
          }
      }
    }
    return content;
  }

  /**
   * Returns the data of the first matching child whose first child is a Text node. A match with no
   * children, or whose first child is not text, is skipped; null if nothing qualifies.
   */
  public  static String getNodeContent(Node node, String localName)
  {
    NodeList childNodes = node.getChildNodes();
    int count = childNodes.getLength();
    for (int i = 0; i < count; i++)
    {
      Node child = childNodes.item(i);
      String locName = child.getLocalName();
      if(locName != null && locName.equals(localName))
      {
        Text tn = null;
        try {
          tn = (Text) child.getFirstChild();
        } catch(ClassCastException ce)
          {
          }
          if(tn != null)
            return tn.getData();
      }
    }
    return null;
  }

  /**
   * Outside a repeat, relevance, value and read-only state come straight from the view, and the id
   * is the element's unique id. Inside a repeat, each of these is evaluated for the row given by a
   * copy of repeatvector. The element's id becomes repeatid, and the id returned by
   * repeatnodes.putNode becomes uniqueid.
   */
  public static void  setValues(RenderableXFormsUINode uiNode, XFormsAbstractElement aElement, JNIRenderingContext context, ControllableNode n) throws XFormsException
  {
    String value = null;

    boolean relevant = false;
    boolean readonly = false;

    Vector repeatvector = (Vector)context.getProperty("repeatvector");
    if(repeatvector == null)
    {
      relevant = uiNode.isRelevant();
      // Only a failure reading the value is caught, which leaves value null; errors from
      // isRelevant or isReadOnly propagate to the caller.
      try {
        value = uiNode.getValue();
      } catch(Throwable t)
        {
          processException(t, aElement);  
        }
        readonly = uiNode.isReadOnly();
        n.uniqueid = aElement.getUniqueId();
    }
    else
    {
      // put the node into the repeat table
      RepeatNodes repeatcontrols = (RepeatNodes) context.getProperty("repeatnodes");
      // repeatid is set before putNode receives the node.
      n.repeatid = aElement.getUniqueId();
      // now put the controllable into the repeatcontrols table
      String uid =  repeatcontrols.putNode(n); 
      n.uniqueid = uid;
      relevant = uiNode.isRelevant((Vector)repeatvector.clone());
      readonly = uiNode.isReadOnly((Vector)repeatvector.clone());
      try {
        value = uiNode.getValue((Vector)repeatvector.clone());
      } catch(Throwable t)
        {
          processException(t, aElement);
        }
    }

    // Read-only state is stored as y or n in the readonly attribute of the xforms/cr namespace.
    String sreadonly = null;
    if(readonly)
      sreadonly = "y";
    else
      sreadonly = "n";


    ((XMLElement)n).setAttributeNS("http://www.w3.org/2002/xforms/cr", "readonly", sreadonly);
    n.isVisible = relevant;
    n.value = value;

  }

}
