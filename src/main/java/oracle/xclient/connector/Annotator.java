/*
 * Turns a parsed XForms document into a separate annotated DOM by handing its first top-level
 * XForms element to a renderer. The repeat nodes, switch state and label manager are passed to the
 * renderers through a rendering context. A renderer manager and a NodeType are kept in static
 * fields, so every Annotator and every node built during rendering shares them. annotate() also
 * prints the annotated document to standard output.
 */
package oracle.xclient.connector;

import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRendererManager;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Annotator.java - Invokes renderers to annotate XForms document with UI specific information.
 */
public class Annotator
{
  /**
   * Static, so every Annotator shares it, and each new Annotator replaces it with a fresh manager.
   */
  private static JNIRendererManager   s_jnirm;
  public static        NodeType ntype = null;

 public Annotator()
  {
	  s_jnirm = new JNIRendererManager();
  }

  /**
   * Returns null until the first Annotator has been constructed.
   */
  public static JNIRendererManager getRendererManager()
  {
    return s_jnirm;
  }

  public void clear()
  {
  }

  public Document annotate(XFormsDocument doc, RepeatNodes repeatNodes, SwitchState switchState, LabelManager labelma)
                           throws JNIException
  {
    Document    annotdoc    = null;
    NodeList    children    = doc.getChildNodes();

    Node elem = null;

    // Only the first top-level child that is an XForms element is rendered; any later ones are
    // ignored.
    for (int i = 0; i < children.getLength(); i++)
    {
      elem = children.item(i);
      if (elem instanceof XFormsAbstractElement)
      {
        annotdoc = render((XFormsAbstractElement)elem, repeatNodes, switchState, labelma);
        break;
      }
    }

    // debug output of the annotated document
    try
    {
      ((XMLDocument)annotdoc).print(System.out);
      System.out.flush();
    } catch (Exception ex)
    {
      // This also runs when no XForms element was found: annotdoc is then null, the print call
      // throws, the exception is reported here, and null is returned.
      System.out.println(ex);
      ex.printStackTrace();
    }

    return annotdoc;
  }

  private Document render(XFormsAbstractElement elem, RepeatNodes repeatNodes,SwitchState switchState,LabelManager labelma)
                                                       throws JNIException
  {
    XMLDocument                 doc;

    // set up renderer context
    JNIRenderingContext context = new JNIRenderingContext();
    doc     = new XMLDocument();
	context.setRendererManager(s_jnirm);
    context.setProperty("XMLDocument", doc);
    // Parent starts as the new document itself, so the top-level renderer attaches its output
    // directly under the document.
    context.setProperty("Parent", doc);
    context.setProperty("Labelmap", labelma);
    
    context.setProperty("repeatnodes", repeatNodes);
    context.setProperty("switchstate", switchState);

    // create NodeType
    ntype = new NodeType();

    // call renderer
    JNIRenderer rend = JNIRenderer.retrieveRenderer(context, elem);
    // Nodes built during this call take the NodeType created just above from Annotator.ntype, so
    // the setType below reaches all of them.
    rend.render(context, elem);
    ntype.setType(130);

    // return root node of document
    return doc;
  }
}
