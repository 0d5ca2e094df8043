/*
 * Picks the renderer for a DOM node by its node type. Text nodes and CDATA sections each get one
 * renderer instance that the factory holds and reuses across calls; any other node type yields
 * null.
 */
package oracle.xclient.connector.renderer;

import org.w3c.dom.Node;

public class XMLFactory implements JNIRendererFactory
{
  final public static String URI = "XML"; 

  // renderers
  private JNIRenderer xmltext = new XMLTextRenderer();
  private JNIRenderer xmlcdata   = new XMLCDATARenderer();
  private JNIRenderer xmlcomment   = new XMLCommentRenderer();

  public XMLFactory() 
  { 
  }

  /** 
   * Gets the Renderer associated with the node passed in 
   */
  public JNIRenderer getRenderer(Node n)
  {
    // The node type decides the result, for example a CDATA_SECTION_NODE returns the shared
    // xmlcdata renderer.
    short type = n.getNodeType();
    if(type == Node.TEXT_NODE) 
      return xmltext;
    else
      if(type == Node.CDATA_SECTION_NODE) 
        return xmlcdata;
      else
        if(type == Node.COMMENT_NODE)
          return null;
    return null;
  }
}
