/*
 * Renders an XForms repeat as a ControllableNode marked as a reproducer, then creates one
 * RepeatChild node under it for each repeated index and renders the repeat's children into each
 * one. The current index is kept at this repeat's depth in the shared "repeatvector" path, so
 * nested controls resolve their references against the right instance node. A top-level repeat is
 * registered with RepeatNodes, and each RepeatChild gets its unique id from RepeatNodes. If a
 * "repeatindex" property is set, only that single index is rendered.
 */
package oracle.xclient.connector.renderer.xforms;

import java.util.Vector;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.JNIException;
import oracle.xclient.connector.RepeatNodes;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNSNode;
import oracle.xml.xforms.doc.RepeatProperties;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;
import oracle.xml.xforms.doc.ui.XFormsUIRepeatElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.view.RenderableXFormsUINode;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Repeat
    extends JNIRenderer {

  public Repeat() {
  }

  public void annotate(ControllableNode node) {
  }

  /**
   * Creates a RepeatChild node, links it back to the repeat through reproducer, and appends it to
   * the repeat node.
   */
  private ControllableNode createReproducedChild(ControllableNode repeatnode) {
    ControllableNode cchild = new ControllableNode("RepeatChild",null,"RepeatChild","http://www.w3.org/2002/xforms/cr");
    cchild.type = JNIConstants.REPEATCHILD;
    cchild.isReproducedChild = true;
    cchild.reproducer = repeatnode;
    ((XMLNSNode)repeatnode).appendChild(cchild);
    return cchild;
  }

  public void render(JNIRenderingContext context, Node node) throws JNIException {
    Element parentContextElement = (Element)context.getProperty("Parent");
    Node popContextNode = renderXMLContent(context,node);
    context.setProperty("Parent",popContextNode);
    RenderableXFormsUINode toRender = (RenderableXFormsUINode)node;
    XFormsUIRepeatElement toRenderElement = (XFormsUIRepeatElement)node;
    RepeatProperties prop = toRenderElement.getRepeatProperties();
    int selectedValue = prop.getIndex();
    int startIndex = prop.getStartIndex();
    int endIndex = prop.getNumber();
    // A number of -1 means none was given; otherwise endIndex becomes the exclusive bound
    // startIndex + number.
    if (endIndex == -1) {
      // no value specified
    }
    else {
      endIndex = startIndex + prop.getNumber();
    }
    boolean addedvect = false;
    // check for dynamic xpaths
    Itemset.checkAndSetContextualXPath(context,node);
    try {
      Vector repeatvector = (Vector)context.getProperty("repeatvector");
      if (repeatvector == null) {
        //we are at the top level
        repeatvector = new Vector(0);
        addedvect = true;
        context.setProperty("repeatvector",repeatvector);
        RepeatNodes repeatnodes = (RepeatNodes)context.getProperty("repeatnodes");
        // Only a top-level repeat is registered with RepeatNodes, including one whose enclosing
        // path was set aside above.
        repeatnodes.putRepeat((ControllableNode)popContextNode);
      }
      NodeList repeatlist = ((XFormsReferrerAbstractElement)toRenderElement).getReferencedNodeList((Vector)repeatvector.clone());
      if (repeatlist != null) {
        // One more than the node count because loop indices are one-based, while the path entries
        // are zero-based.
        int nodenum = repeatlist.getLength() + 1; // number of children in instance
        if (endIndex == -1) {
          // no value specified for create all
          endIndex = nodenum;
        }
        else if (endIndex > nodenum) {
          // repeat-number is over what is determined by the set of referenced nodes
          endIndex = nodenum;
        }
        NodeList children = node.getChildNodes();
        int childrennum = children.getLength(); // number of children of the repeat
        int itemnumfix = repeatvector.size(); // position of this repeat's index in repeatvector
        Integer parentIndex = (Integer)context.getProperty("repeatindex"); // for concurrent repeat index
        if (parentIndex == null) {
          // normal sequential render
          repeatvector.insertElementAt(new Integer(startIndex - 1),itemnumfix);
        }
        else {
          // render only the given index
          startIndex = parentIndex.intValue();
          endIndex = startIndex + 1;
          // In this case the entry is parentIndex itself, not parentIndex - 1, and exactly one
          // pass runs.
          repeatvector.insertElementAt(parentIndex,itemnumfix);
        }
        for (int index = startIndex; index < endIndex; index++) {
          // add Repeat children
          ControllableNode cchild = createReproducedChild((ControllableNode)popContextNode);
          RepeatNodes repeatnodes = (RepeatNodes)context.getProperty("repeatnodes");
          cchild.uniqueid = repeatnodes.putNode(cchild);
          // Each reproduced child becomes Parent, so the repeat's children render beneath it
          // rather than beside it.
          context.setProperty("Parent",cchild);
          int rindex = index-1;
          for (int childindex = 0;childindex < childrennum; childindex++) {
            Node child = children.item(childindex);
            JNIRenderer rend = retrieveRenderer(context,child);
            if (rend != null) {
              rend.render(context,child);
            }
          }
          // advance the index for the next reproduced child
          repeatvector.removeElementAt(itemnumfix);
          repeatvector.insertElementAt(new Integer(index),itemnumfix);
        }
        context.setProperty("Parent",parentContextElement);        
        // Pops this repeat's entry so that the path regains the length the caller had.
        repeatvector.removeElementAt(itemnumfix);
        if (addedvect) {
          context.removeProperty("repeatvector");       
        }
      }
      else {
        // We remove repeat child
        parentContextElement.removeChild(popContextNode);
        context.setProperty("Parent",parentContextElement);
        if (addedvect) {
          context.removeProperty("repeatvector");
        }
        Itemset.removeContextualXPath(context,node);
        return;
      }  
    }
    catch (XFormsException xf) {
      // Fallback not implemented yet: the repeat stays empty
      context.setProperty("Parent",parentContextElement);
      if (addedvect) {
        context.removeProperty("repeatvector");
      }
    }    
    Itemset.removeContextualXPath(context,node);
   }

  public Node renderXMLContent(JNIRenderingContext context, Node toRender) throws JNIException {

    // add a <repeat> to the doc
    Node elemcontext = (Node)context.getProperty("Parent");
    Document xmldoc = (Document)context.getProperty("XMLDocument");

    /** Render itself */
    RenderableXFormsUINode rnode = (RenderableXFormsUINode)toRender;
    XFormsAbstractElement xnode = null;
    xnode = (XFormsAbstractElement)toRender;
    ControllableNode retnode = new ControllableNode(toRender.getLocalName(),null,toRender.getLocalName(),"http://www.w3.org/2002/xforms/cr");
    try {
      // Control.setValues may throw before the type and flags are set; the exception is passed to
      // Control.processException, and the node is still appended.
      Control.setValues(rnode,xnode,context,retnode);
      retnode.isConditionalHidden = true;
      // for propagating a hide to the parent
      retnode.isEventSource = false; // the repeat cannot be an event source
      retnode.isConditionalAttrChange = false;
      retnode.type = JNIConstants.REPEAT;
      retnode.isReproducer = true;
      retnode.eventsBitMask = JNIConstants.REPEAT_EVENTS;
    }
    catch (XFormsException e) {
      // fall back gracefully
      Control.processException(e,xnode);
    }
    NamedNodeMap attrs = toRender.getAttributes();
    for (int index = 0; index < attrs.getLength(); index++) {
      Attr attr = (Attr)attrs.item(index);
      ((XMLElement)retnode).setAttributeNS(attr.getNamespaceURI(),attr.getName(),attr.getValue());
    }
    try {
      ((XMLDocument)xmldoc).adoptNode(retnode);
      elemcontext.appendChild(retnode);      
    }
    catch (DOMException e) {
      e.printStackTrace();
      System.out.println(e);
    }
    annotate(retnode);
    return retnode;
  }    

  public void postRenderXMLContent(JNIRenderingContext context,Node node) {
  }
  
}
