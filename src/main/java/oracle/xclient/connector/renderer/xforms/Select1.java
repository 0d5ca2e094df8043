/*
 * Renders an XForms select1 through Control, then prepares for its items. A non-null value is
 * stored as "selectedvalue", which the first Item with an equal value removes, and an empty
 * selectChildren vector is created for the items to join. Outside any repeat, the node is
 * registered with RepeatNodes, and postRenderXMLContent recomputes the value from the items
 * through JNIWalker.
 */
package oracle.xclient.connector.renderer.xforms;

import java.util.Vector;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.JNIException;
import oracle.xclient.connector.JNIWalker;
import oracle.xclient.connector.RepeatNodes;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderingContext;

import org.w3c.dom.Node;

public class Select1
    extends Control {
  public Select1() {
  }

  public void annotate(ControllableNode node) {
    node.type = JNIConstants.SELECT1;
    node.eventsBitMask = JNIConstants.SELECT_BASE_EVENTS;
  }

  public Node renderXMLContent(JNIRenderingContext context, Node toRender) throws JNIException {
    ControllableNode node = null;
    node = (ControllableNode)super.renderXMLContent(context,toRender);
    if (node.value != null) {
      context.setProperty("selectedvalue",node.value);
    }
    // Created here because Item rendering appends to it as soon as the children render.
    node.selectChildren = new Vector(); // vector to store items
    // is there a repeat wrapped around that selection
    Vector repeatvector = (Vector)context.getProperty("repeatvector");
    if (repeatvector == null) {
      RepeatNodes repeatnodes = (RepeatNodes)context.getProperty("repeatnodes");
      repeatnodes.putSelect(node);    
    }    
    return node;
  }

  public void postRenderXMLContent(JNIRenderingContext context,Node node) {
    ControllableNode parent = (ControllableNode)context.getProperty("Parent");
    parent.value = JNIWalker.setSelectValue(parent,parent.value);
  
  }


}
