package oracle.xclient.example;

import oracle.xclient.connector.BrowserInstruction;
import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.JNIConnector;
import oracle.xclient.connector.JNIException;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Plays the native browser's part for the XForms connector, and no more: it
 * creates the JNIConnector (which loads the stand-in library xclient), loads
 * the form given on the command line (the connector prints the annotated
 * document), sends the events given on the command line and prints the
 * browser instructions that come back.
 * <pre>
 * [-app name] [-instance name] [-rewrite] url [step ...]
 *   step: mask:id[:value]  an event (16 activate, 64 input, 128 focus in, 512 select ...)
 *         save             saveCurrentDocument
 *         walk             the annotated document through getNodeIterator
 * </pre>
 * With -rewrite the page's links are rewritten and the page saved (loadDocument
 * with rewrite set); no steps follow.
 */
public class BrowserExample
{
  public static void main(String[] args) throws Throwable
  {
    String app = null, instance = null;
    boolean rewrite = false;
    int i = 0;
    for (; i < args.length && args[i].startsWith("-"); i++)
    {
      if (args[i].equals("-rewrite"))
        rewrite = true;
      else if (args[i].equals("-app"))
        app = args[++i];
      else if (args[i].equals("-instance"))
        instance = args[++i];
    }
    if (i >= args.length)
    {
      System.err.println("usage: [-app name] [-instance name] [-rewrite] url [mask:id[:value] | save | walk]...");
      System.exit(1);
    }
    JNIConnector connector = new JNIConnector();
    XMLDocument doc = (XMLDocument)connector.loadDocument(args[i], app, instance, rewrite);
    if (rewrite)
      System.out.println("rewrote the links of " + args[i]);
    for (i++; doc != null && i < args.length; i++)
    {
      if (args[i].equals("save"))
      {
        connector.saveCurrentDocument();
        System.out.println("saved as instance " + JNIConnector.getSavedInstanceName());
      }
      else if (args[i].equals("walk"))
      {
        NodeIterator it = JNIConnector.getNodeIterator(doc);
        for (Node n = it.nextNode(); n != null; n = it.nextNode())
          if (n.getNodeType() != Node.TEXT_NODE || n.getNodeValue().trim().length() > 0
              && n.getParentNode() instanceof Element)
            System.out.println(describe(n));
      }
      else
      {
        String[] e = args[i].split(":", 3);
        System.out.println("event " + args[i]);
        try
        {
          BrowserInstruction[] b = connector.handleEvent(Integer.parseInt(e[0]), e[1],
                                                         e.length > 2 ? e[2] : null, 0);
          for (int k = 0; b != null && k < b.length; k++)
            System.out.println("  " + b[k] + (b[k].getNavigationUrl() != null
                               ? ", url=" + b[k].getNavigationUrl() : ""));
        }
        catch (JNIException x)
        {
          System.out.println("  JNIException " + x.getExceptionCode() + ": " + x.getMessage());
        }
      }
    }
  }

  /** One line for a node of the walk: name and value, and for a control its id, type, value, label. */
  private static String describe(Node n)
  {
    if (!(n instanceof ControllableNode))
      return n.getNodeName() + (n.getNodeValue() != null ? " = " + n.getNodeValue().trim() : "");
    ControllableNode c = (ControllableNode)n;
    return "control " + c.getNodeName() + " id=" + c.getUniqueID() + " type=" + c.getXFormsType()
           + " value=" + c.getValue() + " label=" + c.getLabelContent() + " visible=" + c.isVisible();
  }
}
