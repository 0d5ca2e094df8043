/*
 * Renders an XForms trigger the same way Submit renders a submit element, but with the TRIGGER
 * type. renderXMLContent reads "Parent" from the context and builds a cr-namespace
 * ControllableNode. It fills the node through the inherited setValues and sets the activate, hint
 * and help event mask. It then copies every source attribute and appends the node. It overrides
 * Submit's method completely, so nothing of Submit's rendering runs. An XFormsException is passed
 * to processException, and the node is still appended. annotate does nothing.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderingContext;

public class Trigger extends oracle.xclient.connector.renderer.xforms.Submit
  {
    public void annotate(oracle.xclient.connector.ControllableNode node)
    { 
     ;
    }
    public org.w3c.dom.Node renderXMLContent( JNIRenderingContext jniContext, org.w3c.dom.Node node)
    throws oracle.xclient.connector.JNIException
    {
      org.w3c.dom.Node parent = (org.w3c.dom.Node)jniContext.getProperty("Parent");
      org.w3c.dom.Document doc = (org.w3c.dom.Document)jniContext.getProperty("XMLDocument");
      org.w3c.dom.Node trigger = node;
      oracle.xml.xforms.view.RenderableXFormsUINode  renderableNode = ( oracle.xml.xforms.view.RenderableXFormsUINode )node;
      oracle.xml.xforms.doc.XFormsAbstractElement xformsNode = ( oracle.xml.xforms.doc.XFormsAbstractElement )node;
      ControllableNode trigger_node  = new ControllableNode(trigger.getLocalName(), null, trigger.getLocalName(), "http://www.w3.org/2002/xforms/cr");
      try
        {
          // If this throws, the flags and event mask below stay unset, but the node is still given
          // the attributes and appended.
          super.setValues( renderableNode, xformsNode, jniContext, trigger_node  );
          trigger_node.isConditionalHidden       = true;
          trigger_node.isEventSource             = true;
          trigger_node.isConditionalAttrChange   = false; //changes to node type does not change visual appearance
          trigger_node.type = JNIConstants.TRIGGER;
          // Assignment first drops any mask from setValues, then the two ORs add hint and help.
          trigger_node.eventsBitMask = JNIConstants.ACTIVATE_EVENTS; 
          trigger_node.eventsBitMask |= JNIConstants.DOM_HINT;
          trigger_node.eventsBitMask |= JNIConstants.DOM_HELP;
          trigger_node.type = JNIConstants.TRIGGER;
        }
      catch( oracle.xml.xforms.exception.XFormsException xfe )
        {
          processException(xfe, xformsNode);
        }
      //copy over common attributes
      org.w3c.dom.NamedNodeMap map = node.getAttributes();
      org.w3c.dom.Attr attribute;

      // Copies namespace URI, qualified name and value for each attribute. The cast requires
      // ControllableNode to be an XMLElement.
      for( int i = 0; i < map.getLength(); ++i )
        {
          attribute = (org.w3c.dom.Attr)map.item(i);
          ((oracle.xml.parser.v2.XMLElement)trigger_node).setAttributeNS(attribute.getNamespaceURI(), attribute.getName(),
                                                                        attribute.getValue());
        }
      // The context must hold "Parent". The method returns the new trigger node rather than the
      // source element.
      parent.appendChild(trigger_node);
      return trigger_node;
    }
  }
