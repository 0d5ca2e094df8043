/*
 * Maps one source DOM node to the renderer that will handle it.
 */
package oracle.xclient.connector.renderer;

import org.w3c.dom.Node;

public interface JNIRendererFactory 
{
    public JNIRenderer getRenderer(Node n);
}
