/*
 * Renders an XForms itemset as one item node per instance node in the itemset's nodeset, each
 * built by Item.s_renderXMLContent from the itemset element itself. The position of the current
 * node is pushed onto the shared "repeatvector" index path, so the item's label and value resolve
 * against that node. The two static helpers, also used by Repeat, set aside an enclosing repeat's
 * index path when the nodeset contains a '/' and restore it afterwards, so they must be called as
 * a pair around the rendering.
 */
package oracle.xclient.connector.renderer.xforms;

import java.util.Vector;

import oracle.xclient.connector.JNIException;
import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;
import oracle.xml.xforms.doc.ui.XFormsUIItemsetElement;
import oracle.xml.xforms.exception.XFormsException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Itemset
    extends JNIRenderer {

  public Itemset() {
  }

  public void render(JNIRenderingContext context, Node node) throws JNIException {
    Element elemcontext = (Element)context.getProperty("Parent");
    XFormsUIItemsetElement itemsetnode = (XFormsUIItemsetElement)node;
    NodeList repeatlist = null;
    boolean addedrepeatvector = false;
    // check for dynamic xpaths (a nodeset containing '/')
    checkAndSetContextualXPath(context,node);
    try {
      Vector repeatvector = (Vector)context.getProperty("repeatvector");
      // With no enclosing repeat, or after checkAndSetContextualXPath has set the path aside, a
      // fresh empty path is created here and removed again at the end.
      if (repeatvector == null) {
        //we are at the top level
        repeatvector = new Vector(0);
        addedrepeatvector = true;
        context.setProperty("repeatvector",repeatvector);
      }
      repeatlist = ((XFormsReferrerAbstractElement)itemsetnode).getReferencedNodeList((Vector)repeatvector.clone());
      NodeList children = node.getChildNodes(); // items
      int nodenum = repeatlist.getLength(); // number of children in instance
      int childrennum = children.getLength(); // number of items
      int itemnumfix = repeatvector.size();
      Object itemlabel = new Object();
      for (int index = 0;index < nodenum; index++) {
        // Inserts the zero-based position of the current node at this depth of the path: inside a
        // repeat at [2], with three referenced nodes, the path becomes [2,0], [2,1] and [2,2] in
        // turn.
        repeatvector.insertElementAt(new Integer(index),itemnumfix);
        // render one item per referenced node
        context.setProperty("Parent",elemcontext); // refresh the context stack
        context.setProperty("Parent",Item.s_renderXMLContent(context,node)); // render the item
        for (int childindex = 0;childindex < childrennum; childindex++) {
          Node child = children.item(childindex);
          // Set before each child so that Label.render skips a label child, because the item has
          // already taken its label text.
          context.setProperty("Itemlabel",itemlabel);
          JNIRenderer rend = retrieveRenderer(context,child);
          if (rend != null) {
            rend.render(context,child);
          }
        }
        // Pops the position so the path returns to the length it had before the loop.
        repeatvector.removeElementAt(itemnumfix);
      }
      context.removeProperty("Itemlabel");
      context.setProperty("Parent",elemcontext);
      if (addedrepeatvector) {
        context.removeProperty("repeatvector");
      }
    }
    catch (XFormsException xf) {
      // Fallback not implemented yet: no items
      if (addedrepeatvector) {
        context.removeProperty("repeatvector");
      }
    }
    removeContextualXPath(context,node);
  }

  /**
   * Moves the enclosing repeat's path to "parentrepeatindex" when the nodeset attribute contains a
   * '/', so that the nodeset is then resolved without repeat indices. Outside a repeat, or when
   * the nodeset has no '/', nothing changes.
   */
  protected static void checkAndSetContextualXPath(JNIRenderingContext context, Node node) {
    Vector repeatvector = (Vector)context.getProperty("repeatvector");
    if (repeatvector != null) {
      // we are in a repeat
      // check if the xpath is dynamic
      Element el = (Element)node;
      Attr attr = el.getAttributeNode("nodeset");
      if (attr != null) {
        String value = attr.getValue();
        int index = value.indexOf('/');
        if (index != -1) {
          // we have a dynamic xpath
          context.setProperty("parentrepeatindex",repeatvector);
          context.removeProperty("repeatvector");
        }
      }
    }
  }

  /**
   * Puts a path saved by checkAndSetContextualXPath back under "repeatvector"; if nothing was
   * saved, it does nothing.
   */
  protected static void removeContextualXPath(JNIRenderingContext context, Node node) {
    Vector repeatvector = (Vector)context.getProperty("parentrepeatindex");
    if (repeatvector != null) {
      // we have a dynamic xpath
      context.setProperty("repeatvector",repeatvector);
      context.removeProperty("parentrepeatindex");
    }
  }
  /**
   * Returns null because render creates the item nodes itself rather than a container node.
   */
  public Node renderXMLContent(JNIRenderingContext context,Node node) {
    return null;
  }
  public void postRenderXMLContent(JNIRenderingContext context,Node node) {
  }
}
