package oracle.xml.parser.v2;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Part of the stand-in for Oracle's XML parser: writes a node as XML text for
 * XMLNode.print. Kinds are told apart by class, not by getNodeType() (the
 * connector's nodes report type 130 after rendering). Namespaces of elements made
 * without a declaration are declared where they are first used.
 */
class XMLPrinter
{
  static void print(Node n, PrintWriter out)
  {
    print(n, out, new HashMap<String, String>());
  }

  private static void print(Node n, PrintWriter out, Map<String, String> scope)
  {
    if (n instanceof Document) {
      out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
        print(c, out, scope);
        out.print('\n');
      }
    } else if (n instanceof Element) {
      String name = n.getNodeName();
      out.print('<' + name);
      scope = new HashMap<String, String>(scope);
      NamedNodeMap attrs = n.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr a = (Attr) attrs.item(i);
        String an = a.getName();
        if (an.equals("xmlns") || an.startsWith("xmlns:"))
          scope.put(an.length() == 5 ? "" : an.substring(6), a.getValue());
        out.print(' ' + an + "=\"" + escape(a.getValue(), true) + '"');
      }
      String prefix = n.getPrefix() == null ? "" : n.getPrefix();
      String ns = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
      if (!ns.equals(scope.getOrDefault(prefix, ""))) {
        scope.put(prefix, ns);
        out.print(" xmlns" + (prefix.length() == 0 ? "" : ":" + prefix) + "=\"" + escape(ns, true) + '"');
      }
      if (!n.hasChildNodes()) {
        out.print("/>");
        return;
      }
      out.print('>');
      for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        print(c, out, scope);
      out.print("</" + name + '>');
    } else if (n instanceof Attr) {
      out.print(escape(n.getNodeValue(), true));
    } else if (n instanceof CDATASection) {
      out.print("<![CDATA[" + n.getNodeValue() + "]]>");
    } else if (n instanceof Text) {
      out.print(escape(n.getNodeValue(), false));
    } else if (n instanceof Comment) {
      out.print("<!--" + n.getNodeValue() + "-->");
    } else if (n instanceof ProcessingInstruction) {
      out.print("<?" + n.getNodeName() + ' ' + n.getNodeValue() + "?>");
    } else if (n instanceof DocumentType) {
      DocumentType dt = (DocumentType) n;
      out.print("<!DOCTYPE " + dt.getName());
      if (dt.getPublicId() != null)
        out.print(" PUBLIC \"" + dt.getPublicId() + "\" \"" + dt.getSystemId() + '"');
      else if (dt.getSystemId() != null)
        out.print(" SYSTEM \"" + dt.getSystemId() + '"');
      out.print('>');
    }
  }

  private static String escape(String s, boolean attr)
  {
    StringBuilder b = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append(attr ? "&quot;" : "\""); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }
}
