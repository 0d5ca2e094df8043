/*
 * Turns an XForms submit element into a ControllableNode and attaches it under the current output
 * parent. renderXMLContent reads "Parent" from the rendering context and builds the new node in
 * the cr namespace. It fills the node through the inherited setValues, marks it as an event source
 * for activate, hint and help events, copies every source attribute onto it and appends it. An
 * XFormsException from setValues goes to processException, and rendering still goes on. annotate
 * does nothing here.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderingContext;

public class Submit extends oracle.xclient.connector.renderer.xforms.Control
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
      org.w3c.dom.Node submit = node; 
      oracle.xml.xforms.view.RenderableXFormsUINode  renderableNode = ( oracle.xml.xforms.view.RenderableXFormsUINode )node; 
      oracle.xml.xforms.doc.XFormsAbstractElement xformsNode = ( oracle.xml.xforms.doc.XFormsAbstractElement )node;
      // The source element's local name is used for both name arguments. The node lands in the cr
      // namespace, whatever namespace the source element has.
      ControllableNode submit_node  = new ControllableNode(submit.getLocalName(), null, submit.getLocalName(), "http://www.w3.org/2002/xforms/cr");
      try
        {
          // If setValues throws, the flag and mask lines below are skipped, but the attribute copy
          // and the append below still run on the partly filled node.
          super.setValues( renderableNode, xformsNode, jniContext, submit_node );
          submit_node.isConditionalHidden       = true;
          submit_node.isEventSource             = true;
          submit_node.isConditionalAttrChange   = false; //changes to node type does not change visual appearance
          submit_node.type = JNIConstants.SUBMIT;
          // Plain assignment first drops any mask setValues may have set. The two ORs then add
          // hint and help, so the mask ends as exactly these three flags.
          submit_node.eventsBitMask = JNIConstants.ACTIVATE_EVENTS; 
          submit_node.eventsBitMask |= JNIConstants.DOM_HINT;
          submit_node.eventsBitMask |= JNIConstants.DOM_HELP;
          submit_node.type = JNIConstants.SUBMIT;
        }
      catch( oracle.xml.xforms.exception.XFormsException xfe )
        {
          processException(xfe, xformsNode);
        }
      //copy over common attributes
      org.w3c.dom.NamedNodeMap map = node.getAttributes();
      org.w3c.dom.Attr attribute;

      // Each attribute is copied with its namespace URI, qualified name and value. The cast relies
      // on ControllableNode being an XMLElement.
      for( int i = 0; i < map.getLength(); ++i )
        {
          attribute = (org.w3c.dom.Attr)map.item(i);
          ((oracle.xml.parser.v2.XMLElement)submit_node).setAttributeNS(attribute.getNamespaceURI(), attribute.getName(),
                                                                        attribute.getValue());
        }
     // "Parent" must already be set in the context. The caller gets back the new control node, not
     // the source element.
     parent.appendChild(submit_node); 
     return submit_node;
    }
  }
