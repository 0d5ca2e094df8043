package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XMLNode (Oracle's parser is not used):
 * a DOM node of this parser that prints itself and evaluates XPath expressions
 * (through javax.xml.xpath, prefixes resolved by the node's in-scope namespaces).
 */
public interface XMLNode extends Node
{
  /** Prints this node and its subtree as XML text, UTF-8 encoded. */
  default void print(OutputStream out) throws IOException
  {
    print(new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
  }

  /** Prints this node and its subtree as XML text. */
  default void print(PrintWriter out) throws IOException
  {
    XMLPrinter.print(this, out);
    out.flush();
  }

  /** The string value of an XPath expression evaluated with this node as context. */
  default String valueOf(String xpath) throws XSLException
  {
    return (String) evaluate(xpath, XPathConstants.STRING);
  }

  /** The nodes an XPath expression selects with this node as context. */
  default NodeList selectNodes(String xpath) throws XSLException
  {
    return (NodeList) evaluate(xpath, XPathConstants.NODESET);
  }

  private Object evaluate(String expr, javax.xml.namespace.QName type) throws XSLException
  {
    XPath xp = XPathFactory.newInstance().newXPath();
    xp.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix)
      {
        String uri = lookupNamespaceURI(prefix.length() == 0 ? null : prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
      }
      public String getPrefix(String uri) { return lookupPrefix(uri); }
      // NamespaceContext expects an Iterator from getPrefixes; this stub returns null instead.
      public Iterator<String> getPrefixes(String uri) { return null; }
    });
    try {
      return xp.evaluate(expr, this, type);
    } catch (XPathExpressionException e) {
      throw new XSLException(e.getMessage());
    }
  }
}
