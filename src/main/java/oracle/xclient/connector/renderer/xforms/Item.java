/*
 * Renders an XForms item as a ControllableNode named item, appends it under the current Parent and
 * adds it to the selectChildren vector of the nearest enclosing select or select1 node. The label
 * and value come first from Control.getNodeContent and, if either is missing, from the instance
 * nodes referenced by the label and value children, resolved against the "repeatvector" index
 * path. Itemset reuses s_renderXMLContent, and Label reuses getItemValue. While the item's
 * children render, the "Itemlabel" marker tells Label.render to skip a label. Items also consume
 * the pending "selectedvalue" or "selectedvalues" set by Select1 and Select, so those must be set
 * before the items render.
 */
package oracle.xclient.connector.renderer.xforms;

import java.util.Vector;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.JNIException;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;
import oracle.xml.xforms.doc.ui.XFormsUIAbstractElement;
import oracle.xml.xforms.doc.ui.XFormsUIOutputElement;
import oracle.xml.xforms.exception.XFormsException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Item
    extends JNIRenderer {

  public Item() {
  }

  /**
   * Renders the item node, then renders each child beneath it, and finally restores the caller's
   * Parent so that following siblings attach to the same container.
   */
  public void render(JNIRenderingContext context,
                     Node node) throws JNIException {
    Element parentContextElement = (Element)context.getProperty("Parent");
    Node popContextNode = renderXMLContent(context,node);
    context.setProperty("Parent",popContextNode);
    NodeList children = node.getChildNodes();
    int numChildren = children.getLength();
    Object itemlabel =  new Object();
    for (int index = 0;index < numChildren; index++) {
      // Set again before every child because Label.render removes the marker when it consumes it;
      // setting it only once would let only the first label be skipped.
      context.setProperty("Itemlabel",itemlabel);
      Node child = children.item(index);
      JNIRenderer rend = retrieveRenderer(context,child);
      if (rend != null) {
        rend.render(context,child);
      }
    }
    // Cleared so that a label rendered later, outside any item, is not skipped.
    context.removeProperty("Itemlabel");
    context.setProperty("Parent",parentContextElement);
  }

  /**
   * Builds the item node from toRender, which may be an item element or, when called from Itemset,
   * the itemset element itself. Requires Parent to be a ControllableNode that is, or has an
   * ancestor that is, a SELECT or SELECT1 node.
   */
  public static Node s_renderXMLContent(JNIRenderingContext context, Node toRender) throws JNIException {
    // add a <item> to the doc
    Node elemcontext = (Node) context.getProperty("Parent");
    Document xmldoc = (Document) context.getProperty("XMLDocument");
    /** Render itself */
    // create control

    ControllableNode retnode = null;
    XFormsAbstractElement node = (XFormsAbstractElement)toRender;
    retnode = new ControllableNode("item",null,"item","http://www.w3.org/2002/xforms/cr");
    retnode.isVisible = true;
    retnode.isConditionalHidden = false;
    retnode.isEventSource = false;
    retnode.isConditionalAttrChange = false;
    retnode.uniqueid = node.getUniqueId();
    retnode.type = JNIConstants.ITEM;
    retnode.labelContent = Control.getNodeContent(toRender,"label");
    retnode.valueElementId = getValueID(toRender);    
    retnode.value = Control.getNodeContent(context,toRender,"value");
    // Fallback path: when a repeat index is in context, both fields are recomputed from the
    // referenced instance nodes; an XFormsException leaves whatever Control.getNodeContent
    // returned.
    if ((retnode.labelContent == null) || (retnode.value == null)) {
      try {
        getItemContent(toRender,context,retnode);
      }
      catch (XFormsException xf) {
        //Exception ignored as we are on fallback content
      }
    }    
    // Look for a parent select1/select, else you have a problem
    ControllableNode selectp = (ControllableNode)elemcontext;
    // Walks upward from Parent, so an item nested in an intermediate node inside the select still
    // lands in that select's selectChildren.
    while (! ((selectp.type == JNIConstants.SELECT1) || (selectp.type == JNIConstants.SELECT)) ) {
      selectp = (ControllableNode)selectp.getParentNode();
    }
    selectp.selectChildren.addElement(retnode);
    retnode.eventsBitMask = 0;
    // Once an item matches a pending selected value, that value is consumed
    String selectedValue = (String)context.getProperty("selectedvalue");
    if (selectedValue != null) {
      if (selectedValue.equals(retnode.value)) {
        context.removeProperty("selectedvalue");
      }
    }
    // Select stores its space-separated value as a vector, and each matching item removes one
    // occurrence. For value "a b" and items a, c, b: after a the vector is [b], c leaves it
    // unchanged, and b empties it, so the property is removed.
    Vector selectedValues = (Vector)context.getProperty("selectedvalues");
    if (selectedValues != null) {
      int index = selectedValues.indexOf(retnode.value);
      if (index != -1) {
        selectedValues.removeElementAt(index);
        if (selectedValues.size() == 0) {
          context.removeProperty("selectedvalues");
        }
      }
    }
    // Copies every attribute of the source element onto the rendered node, keeping its namespace
    // URI.
    NamedNodeMap attrs = toRender.getAttributes();
    for (int index = 0; index < attrs.getLength(); index++) {
      Attr attr = (Attr)attrs.item(index);
      ((XMLElement)retnode).setAttributeNS(attr.getNamespaceURI(),attr.getName(),attr.getValue());
    }
    elemcontext.appendChild(retnode);
    return retnode;
  }

  public void postRenderXMLContent(JNIRenderingContext context, Node toRender) {
  }

  /**
   * Acts only when "repeatvector" is set, and then overwrites both labelContent and value even if
   * one of them was already filled. Each field first reads the instance node referenced by the
   * label or value child. A XFORMS_LOAD_FAILED JNIException, thrown when nothing is referenced,
   * switches to the child's inline content; any other JNIException code leaves the field
   * unchanged.
   */
  public static void getItemContent(Node toRender, JNIRenderingContext context, ControllableNode node) throws XFormsException, JNIException {
    Node referencedNode = null;
    Vector repeatvector = (Vector)context.getProperty("repeatvector");
    if (repeatvector != null)   {
      try {
        node.labelContent = getItemValue(toRender,repeatvector,"label",null);
      }
      catch (JNIException e) {
        if (e.getExceptionCode() == JNIException.XFORMS_LOAD_FAILED) {
          node.labelContent = getItemChildContent(toRender,context,"label",null);
        }
      }
      try {
        // Passing node lets getItemValue rewrite valueElementId with the repeat path.
        node.value = getItemValue(toRender,repeatvector,"value", node);
      }
      catch (JNIException e) {
        if (e.getExceptionCode() == JNIException.XFORMS_LOAD_FAILED) {
          node.value = getItemChildContent(toRender,context,"value",node);
        }
      }
    }
  }

  /**
   * Returns the content of the first child whose local name is tagName, joining its text nodes and
   * the referenced values of any output elements in document order. A matching child with no
   * children yields an empty string, and no match yields null; a JNIException from an output's
   * lookup propagates.
   */
  public static String getItemChildContent(Node toRender, JNIRenderingContext context, String tagName, ControllableNode node) throws JNIException {
    Vector repeatvector = (Vector)context.getProperty("repeatvector");
    NodeList children = toRender.getChildNodes();
    int numChildren = children.getLength();
    for (int index = 0;index < numChildren; index++) {
      Node child = children.item(index);
      String chname = child.getLocalName();
      if (chname != null) {
        if (chname.equals(tagName)) {
          NodeList newchildren = child.getChildNodes();
          int nchildren = newchildren.getLength();
          String retcont = "";
          for (int gindex = 0; gindex < nchildren; gindex++) {
            Node nchild = newchildren.item(gindex);
            if (nchild instanceof XFormsUIOutputElement) {
              retcont = retcont + getItemValue(nchild,repeatvector,node);
            }
            else if (nchild instanceof Text) {
              retcont = retcont + ((Text)nchild).getData();
            }
          }
          return retcont;
        }
      }
    }
    return null;
  }

  /**
   * Returns the unique id of the first value child, or null when there is none; that child must be
   * an XFormsUIAbstractElement, or the cast fails.
   */
  private static String getValueID(Node toRender) {
    NodeList children = toRender.getChildNodes();
    int numChildren = children.getLength();
    String tagName = "value";
    for (int index = 0;index < numChildren; index++) {
      Node child = children.item(index);
      String chname = child.getLocalName();
      if (chname != null) {
        if (chname.equals(tagName)) {
          return ((XFormsUIAbstractElement)child).getUniqueId();
        }
      }
    }
    return null;
  }

  /**
   * Delegates to the three-argument getItemValue for the first child with local name tagName, and
   * returns null when there is no such child.
   */
  public static String getItemValue(Node toRender, Vector repeatvector, String tagName, ControllableNode node) throws JNIException {
    // find the child with the given tag and read its referenced value
    NodeList children = toRender.getChildNodes();
    int numChildren = children.getLength();
    for (int index = 0;index < numChildren; index++) {
      Node child = children.item(index);
      String chname = child.getLocalName();
      if (chname != null) {
        if (chname.equals(tagName)) {
          return getItemValue(child,repeatvector,node);
        }
      }
    }
    return null;
  }

  /**
   * Resolves the instance node that child references and returns its DOM node value. Returns null
   * when child is not an XFormsUIAbstractElement or when the lookup throws XFormsException. Throws
   * a XFORMS_LOAD_FAILED JNIException when the reference resolves to nothing, which getItemContent
   * uses to switch to inline content.
   */
  public static String getItemValue(Node child,Vector repeatvector,ControllableNode node) throws JNIException {
    Node referencedNode = null;
    XFormsUIAbstractElement xf = null;
    try {
      xf = (XFormsUIAbstractElement)child;
    }
    catch (ClassCastException e) {
      return null;
    }
    try {
      if (repeatvector != null) {
        // Passes a copy, so any change the lookup makes to the vector leaves the shared index path
        // intact.
        referencedNode = ((XFormsReferrerAbstractElement)xf).getReferencedNode((Vector)repeatvector.clone());
        if (node != null) {
          // Appends each repeat index, prefixed with "a", to the element id so that each repeated
          // value gets its own id: the indices [1, 0] turn id X into Xa1a0.
          String refaddress = "";
          for (int rindex = 0;rindex < repeatvector.size();rindex++) {
            Integer iv = (Integer)repeatvector.elementAt(rindex);
            refaddress = refaddress + "a" + iv.intValue();
          }
          node.valueElementId = xf.getUniqueId() + refaddress;
        }
      }
      else {
        referencedNode = ((XFormsReferrerAbstractElement)xf).getReferencedNode();
      }
      if (referencedNode != null) {
        return referencedNode.getNodeValue();
      }
      else {
        throw new JNIException("Couldn't reference instance node for " + child,JNIException.XFORMS_LOAD_FAILED);
      }
      
    }
    catch (XFormsException e1) {
      // Ignored since we are in fallback
    }
    return null;
  }

  /**
   * Instance entry point that delegates to the static builder shared with Itemset.
   */
  public Node renderXMLContent(JNIRenderingContext context, Node toRender) throws JNIException {
    return s_renderXMLContent( context,toRender);
 }
}
