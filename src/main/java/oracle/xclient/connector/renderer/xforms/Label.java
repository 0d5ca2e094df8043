/*
 * Renders an XForms label as a ControllableNode appended under the current Parent, registers it
 * with the LabelManager for that parent, and stores it in the parent's label field. Inside a
 * repeat, its unique id comes from RepeatNodes, and the element's own id is kept as repeatid. A
 * label with a ref attribute takes its text from the referenced instance node through
 * Item.getItemValue. A label rendered while the "Itemlabel" marker set by Item or Itemset is
 * present is skipped, and the marker is consumed.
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

public class Label
    extends JNIRenderer {

  public Label() {
  }

  public Node renderXMLContent(JNIRenderingContext context, Node toRender) throws JNIException {
    // add a <label> to the doc
    Node elemcontext = (Node)context.getProperty("Parent");
    Document xmldoc = (Document)context.getProperty("XMLDocument");

    XFormsAbstractElement node = (XFormsAbstractElement)toRender;
    LabelManager labelman = (LabelManager)context.getProperty("Labelmap");
    ControllableNode retnode =  new ControllableNode("label",null,"label","http://www.w3.org/2002/xforms/cr");
    retnode.type = JNIConstants.LABEL;
    retnode.isConditionalHidden = true; // for propagating a hide
    retnode.isEventSource = false; // the label cannot be an event source
    retnode.isConditionalAttrChange = false;
    
    // register this node with the label manager
    ((LabelManager)context.getProperty("Labelmap")).addControl((ControllableNode)elemcontext,retnode);
    Vector repeatvector = (Vector)context.getProperty("repeatvector");
    if (repeatvector == null) {
      retnode.uniqueid = node.getUniqueId();
    }
    else {
      // has repeat index.
      RepeatNodes repeatnodes = (RepeatNodes)context.getProperty("repeatnodes");
      retnode.repeatid = node.getUniqueId();
      retnode.uniqueid = repeatnodes.putNode(retnode);
    }
    
    if (retnode.value == null) { 
      // DOM getAttribute returns an empty string for a missing attribute, so the length test is
      // what detects a ref.
      String refAttrn = ((Element)toRender).getAttribute("ref");
      if (refAttrn != null) {
        if (refAttrn.length() > 0) {
          // Passes no node, so no valueElementId is rewritten; a XFORMS_LOAD_FAILED JNIException
          // propagates to the caller.
          retnode.value = Item.getItemValue(toRender,repeatvector,null);
        }
      }
    }
    retnode.labelContent = retnode.value;

    NamedNodeMap attrs = toRender.getAttributes();
    for (int index = 0; index < attrs.getLength(); index++) {
      Attr attr = (Attr)attrs.item(index);
      ((XMLElement)retnode).setAttributeNS(attr.getNamespaceURI(),attr.getName(),attr.getValue());
    }
    elemcontext.appendChild(retnode);
    // Only a ControllableNode parent records the label, for use by code that reads the parent's
    // label field.
    if (elemcontext instanceof ControllableNode) {
      ((ControllableNode) elemcontext).label = retnode;
    }
    retnode.eventsBitMask = 0;
    return retnode;
  }
  
  public void postRenderXMLContent(JNIRenderingContext context,Node toRender) {
  }

  /**
   * Consumes the "Itemlabel" marker instead of rendering; otherwise it renders the label, renders
   * the label's children beneath it, and restores Parent.
   */
  public void render(JNIRenderingContext context,
                     Node node) throws JNIException {
    // a label directly under an item is already taken into the item's content,
    // so it is skipped here
    if (context.getProperty("Itemlabel") != null) {
      context.removeProperty("Itemlabel");
    }
    else {
      Element parentContextElement = (Element)context.getProperty("Parent");
      context.setProperty("Parent",renderXMLContent(context,node));
      super.renderChildren(context,node);
      context.setProperty("Parent",parentContextElement);
    }
  }

}
