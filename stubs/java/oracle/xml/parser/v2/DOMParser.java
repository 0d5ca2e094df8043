package oracle.xml.parser.v2;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.DOMParser: builds an XMLDocument from
 * the events of XMLParser.
 * <p>
 * Element creation: every element of the document is made by the protected hook
 * {@link #createElement(XMLDocument, String, String, String)}, and the document by
 * {@link #createDocument()}. A subclass parser overrides them to build its own
 * element and document classes (elements may be made with <code>new</code>: they
 * join the document when the parser appends them). Attributes set with
 * {@link #setAttribute(String, Object)} are kept for the subclass ({@link #attributes}).
 */
public class DOMParser extends XMLParser
{
  /** Parser attributes set by setAttribute, by name. */
  protected final Map<String, Object> attributes = new HashMap<String, Object>();
  private boolean retainCDATA = true;
  private boolean preserveWhitespace = true;
  private XMLDocument document;

  public DOMParser()
  {
  }

  /** true: CDATA sections become CDATA nodes; false: they become text. */
  public void retainCDATASection(boolean flag)
  {
    retainCDATA = flag;
  }

  /** false: text nodes of white space only are dropped. */
  public void setPreserveWhitespace(boolean flag)
  {
    preserveWhitespace = flag;
  }

  public void setAttribute(String name, Object value)
  {
    attributes.put(name, value);
  }

  /** The document of the last parse. */
  public XMLDocument getDocument()
  {
    return document;
  }

  /** Makes the document a parse fills. */
  protected XMLDocument createDocument()
  {
    return new XMLDocument();
  }

  /**
   * Makes the element of a start tag; the parser sets its attributes and appends it.
   * @param namespaceURI the namespace URI, or null
   */
  protected Element createElement(XMLDocument doc, String namespaceURI, String localName, String qName)
  {
    return doc.createElementNS(namespaceURI, qName);
  }

  protected DefaultHandler getHandler()
  {
    return new Builder();
  }

  /** Builds the document from the parse events. */
  private class Builder extends DefaultHandler implements LexicalHandler
  {
    private Node current;
    private StringBuilder text = new StringBuilder();
    private boolean inCDATA;

    public void startDocument()
    {
      document = createDocument();
      current = document;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
      flush();
      Element e = createElement(document, uri.length() == 0 ? null : uri, localName, qName);
      for (int i = 0; i < atts.getLength(); i++) {
        String an = atts.getQName(i);
        String ans = an.equals("xmlns") || an.startsWith("xmlns:") ? "http://www.w3.org/2000/xmlns/" : atts.getURI(i);
        e.setAttributeNS(ans.length() == 0 ? null : ans, an, atts.getValue(i));
      }
      current.appendChild(e);
      current = e;
    }

    public void endElement(String uri, String localName, String qName)
    {
      flush();
      current = current.getParentNode();
    }

    public void characters(char[] ch, int start, int length)
    {
      text.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
    {
      characters(ch, start, length);
    }

    public void processingInstruction(String target, String data)
    {
      flush();
      current.appendChild(document.createProcessingInstruction(target, data));
    }

    public void endDocument()
    {
      flush();
    }

    public void startCDATA()
    {
      if (!retainCDATA)
        return;
      flush();
      inCDATA = true;
    }

    public void endCDATA()
    {
      if (!inCDATA)
        return;
      current.appendChild(document.createCDATASection(text.toString()));
      text.setLength(0);
      inCDATA = false;
    }

    public void comment(char[] ch, int start, int length)
    {
      if (inDTD)
        return;
      flush();
      current.appendChild(document.createComment(new String(ch, start, length)));
    }

    private boolean inDTD;

    public void startDTD(String name, String publicId, String systemId)
    {
      document.appendChild(document.createDocumentType(name, publicId, systemId));
      inDTD = true;
    }

    public void endDTD() { inDTD = false; }
    public void startEntity(String name) { }
    public void endEntity(String name) { }

    /** Appends the text gathered since the last node, unless it is dropped white space. */
    private void flush()
    {
      if (text.length() == 0 || inCDATA)
        return;
      String s = text.toString();
      text.setLength(0);
      if (preserveWhitespace || s.trim().length() > 0)
        current.appendChild(document.createTextNode(s));
    }
  }
}
