/*
 * Renders an XForms switch by letting its case children render and then keeping only the selected
 * one in the output. render points "Parent" at a temporary switch element, so each "case" child's
 * renderer appends its node there, and then restores the real parent. It picks the first visible
 * case node, or the first one if none is visible, and moves it under the real parent. The other
 * case nodes go into an alternatives array that the selected node shares. That array is registered
 * with the SwitchState stored under "switchstate". The switch element itself is never attached to
 * the output tree.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.SwitchState;
import oracle.xclient.connector.renderer.JNIRenderingContext;

public class Switch extends oracle.xclient.connector.renderer.JNIRenderer
  {
    public org.w3c.dom.Node renderXMLContent( JNIRenderingContext jniContext, org.w3c.dom.Node node)
   {        
      org.w3c.dom.Document document = (org.w3c.dom.Document)jniContext.getProperty("XMLDocument");
      // Uses the source's qualified node name in the cr namespace. The element is not appended
      // anywhere, and render uses it only as a holding parent.
      org.w3c.dom.Node switchNode = document.createElementNS("http://www.w3.org/2002/xforms/cr", node.getNodeName());
      return switchNode;
    }
   /**
    * Intentionally empty: render does all the post-processing itself.
    */
   public void postRenderXMLContent( JNIRenderingContext jniContext, org.w3c.dom.Node node)
    {
    }
  public void render(oracle.xclient.connector.renderer.JNIRenderingContext jniContext,  org.w3c.dom.Node node ) 
    throws oracle.xclient.connector.JNIException
    {
      //node handle the bindings and attributes and let its case children handle its detail content.
      org.w3c.dom.Node parent = (org.w3c.dom.Element)jniContext.getProperty("Parent");
      org.w3c.dom.Node switchNode = this.renderXMLContent(jniContext, node);
      // set the switch node as parent when rendering its descendants
      jniContext.setProperty("Parent", switchNode);
      org.w3c.dom.NodeList list = node.getChildNodes();
      int nodeLength = list.getLength();
      org.w3c.dom.Node child = null;
      for (int i = 0; i < nodeLength; i++)
        {
          child = list.item(i);
          // Text and comment children have a null local name, so the equals call returns false and
          // they are skipped along with any non-case elements.
          if ("case".equals(child.getLocalName()))
            {
              oracle.xclient.connector.renderer.JNIRenderer.retrieveRenderer(jniContext,child).render(jniContext,child);
            }
        }
      // reset parent
       jniContext.setProperty("Parent", parent);
      oracle.xclient.connector.ControllableNode current = null;

      // look for the selected case
      org.w3c.dom.NodeList switchchildren = switchNode.getChildNodes();
      int subnodeLength = switchchildren.getLength();
      // If no case produced a node, nothing is appended and no switch state is registered.
      if (subnodeLength == 0)
        return;
      // The array has one slot for every rendered case except the selected one.
      oracle.xclient.connector.ControllableNode[] alternatives = new oracle.xclient.connector.ControllableNode[subnodeLength -1];
      int curr_no = 0;

      for(int i = 0; i < subnodeLength; i++)
        {   
          // Every node under the switch element is cast, so case renderers must only append
          // ControllableNodes there.
          oracle.xclient.connector.ControllableNode cnNode = (oracle.xclient.connector.ControllableNode)switchchildren.item(i);
          if(cnNode.isVisible())
            {              
              // The array is shared, not copied, so the entries filled in the loop below are
              // visible through this field.
              cnNode.alternatives = alternatives;
              current = cnNode;
              // curr_no stays 0 when nothing is visible, which matches the default case chosen
              // below.
              curr_no = i;
              break;
            }
        }
      //xforms state on form load, if every case has selected attribute set to false, choose the first case node as default
      if(current == null)
        {   
          current = (oracle.xclient.connector.ControllableNode)switchchildren.item(0);
          current.isVisible = true; 
          current.alternatives = alternatives;
          oracle.xclient.connector.JNICLogger.logMessage(oracle.xclient.connector.JNICLogger.lsDebug1, "No case under switch has selected attribute set to true, will default selected to the first case."); 
        }
      // Each non-selected case gets the same number, the count of alternatives. For example, with
      // three cases where the second is visible, curr_no is 1, the alternatives are cases 0 and 2,
      // and both get alternativeno 2.
      int pendingSwitches = subnodeLength -1;
      int j = 0;
      for(int i = 0; i < subnodeLength; i++)
        {   
          if(i != curr_no)
            {
              oracle.xclient.connector.ControllableNode cnNode = (oracle.xclient.connector.ControllableNode)switchchildren.item(i); 
              alternatives[j] = cnNode;
              cnNode.alternativeno = pendingSwitches;
              ++j;
            }
        }
      //now move controll node, which represents current selected case node, under parent
      parent.appendChild(current);
      ((SwitchState)jniContext.getProperty("switchstate")).addSwitches(alternatives, current, (oracle.xml.xforms.doc.ui.XFormsUISwitchElement)node);
      // reset parent
      jniContext.setProperty("Parent", parent);      
    }
}
