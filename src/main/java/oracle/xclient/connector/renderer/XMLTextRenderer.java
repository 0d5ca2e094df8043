/*
 * Copies a source text node into the context's output document under its current parent element;
 * post-rendering does nothing.
 */
package oracle.xclient.connector.renderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLTextRenderer  extends JNIRenderer
{
  public Node renderXMLContent(JNIRenderingContext context, Node data)
  {
    Element parent = (Element) context.getProperty ("Parent");
    Document doc = (Document) context.getProperty ("XMLDocument");
    String v = ((Text) data).getData();
    // Created anew since DOM rejects appending a node owned by another document.
    Text t = doc.createTextNode(v);
    parent.appendChild(t);
    return t;
  }

  public void   postRenderXMLContent(JNIRenderingContext context, Node data)
  {
  }
}
