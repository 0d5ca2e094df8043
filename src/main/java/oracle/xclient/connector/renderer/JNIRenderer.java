/*
 * Renders a DOM tree recursively: render asks the subclass for a node's output and makes it the
 * PARENT property of the shared context while the node's children render. It then runs the post
 * step and restores the previous PARENT. Each child gets its renderer from the factory chosen by
 * its namespace.
 */
package oracle.xclient.connector.renderer;

import oracle.xclient.connector.JNIException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class JNIRenderer 
{
    public abstract Node renderXMLContent(JNIRenderingContext jnirc, Node node) throws JNIException;
    public abstract void postRenderXMLContent(JNIRenderingContext jnirc, Node node) throws JNIException;

    public void render(JNIRenderingContext jnirc, Node node) throws JNIException
    {
    	Element oldParent = (Element)jnirc.getProperty(JNIConstants.PARENT);
    	// Children read PARENT to find where to attach their output, so it is set before
    	// renderChildren and restored afterwards for later siblings.
    	jnirc.setProperty(JNIConstants.PARENT, renderXMLContent(jnirc, node));    	

    	renderChildren(jnirc, node);
    	
    	postRenderXMLContent(jnirc, node);
    	
    	jnirc.setProperty(JNIConstants.PARENT, oldParent);
    }

    public void renderChildren(JNIRenderingContext jnirc, Node node) throws JNIException
    {
    	NodeList nl = node.getChildNodes();
    	int size = nl.getLength();
    	
		for(int i=0; i<size; i++) {
			Node child = nl.item(i); 
			JNIRenderer rend = retrieveRenderer(jnirc, child);		
			
			if(rend != null)
				rend.render(jnirc, child);
		}
    }
    
    public static JNIRenderer retrieveRenderer(JNIRenderingContext jnirc, Node node) 
    {
    	String uri = node.getNamespaceURI();
        node.getLocalName();
        
		short nodeType = node.getNodeType();
		// Text, CDATA, comment and processing instruction nodes are looked up under the "XML" key
		// whatever their namespace.
		if(nodeType == Node.CDATA_SECTION_NODE ||
			nodeType == Node.COMMENT_NODE ||
			nodeType == Node.PROCESSING_INSTRUCTION_NODE ||
			nodeType == Node.TEXT_NODE) 
			uri = "XML";
			
    	return jnirc.getRendererManager().getFactory(uri).getRenderer(node);    		
    }	
}
