/*
 * Chooses renderers for XHTML nodes: getRenderer returns whatever htmlrenderer holds (an
 * HTMLRenderer at construction), whatever the node.
 */
package oracle.xclient.connector.renderer;

import org.w3c.dom.Node;

public class HTMLFactory implements JNIRendererFactory 
{
	public JNIRenderer htmlrenderer     = new HTMLRenderer();
	public JNIRenderer srclinkrenderer;
	public JNIRenderer hrefrenderer;

	public static final String URI = "http://www.w3.org/1999/xhtml";

	public JNIRenderer getRenderer(Node n)  
	{
		n.getLocalName();
		
        return htmlrenderer;
	}
}
