package oracle.xml.xforms.doc;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.xforms.XFormsConstants;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) parser of forms: builds an
 * XFormsDocument whose elements come from the node factory (attribute
 * "oracle.xml.parser.DOMParser.NodeFactory", else a new XFormsNodeFactory). The content of
 * each xf:instance is instance data, without white space text; with the attribute
 * "oracle.xml.parser.DOMParser.InstanceDataOnly" true the whole document is.
 */
public class XFormsDOMParser extends DOMParser
{
  private boolean dataOnly;
  /** The depth inside an xf:instance (0: outside). */
  private int depth;

  public XFormsDOMParser()
  {
  }

  public XFormsDocument getDocument()
  {
    return (XFormsDocument)super.getDocument();
  }

  protected XMLDocument createDocument()
  {
    dataOnly = Boolean.TRUE.equals(attributes.get("oracle.xml.parser.DOMParser.InstanceDataOnly"));
    depth = 0;
    setPreserveWhitespace(!dataOnly);
    return new XFormsDocument();
  }

  protected Element createElement(XMLDocument doc, String ns, String localName, String qName)
  {
    Object f = attributes.get("oracle.xml.parser.DOMParser.NodeFactory");
    return (f instanceof XFormsNodeFactory ? (XFormsNodeFactory)f : new XFormsNodeFactory())
      .createElement((XFormsDocument)doc, ns, localName, qName, dataOnly || depth > 0);
  }

  protected DefaultHandler getHandler()
  {
    return new Handler(super.getHandler());
  }

  /** Hands the parse events on, noting where instance data starts and ends. */
  private class Handler extends DefaultHandler implements LexicalHandler
  {
    private final DefaultHandler h;
    private final LexicalHandler lh;

    Handler(DefaultHandler h)
    {
      this.h = h;
      lh = (LexicalHandler)h;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
      if (depth > 0)
        depth++;
      h.startElement(uri, localName, qName, atts);
      if (depth == 0 && !dataOnly && "instance".equals(localName) && XFormsConstants.XFORMS_NAMESPACE.equals(uri)) {
        depth = 1;
        setPreserveWhitespace(false);
      }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
      h.endElement(uri, localName, qName);
      if (depth > 0 && --depth == 0)
        setPreserveWhitespace(true);
    }

    public void startDocument() throws SAXException { h.startDocument(); }
    public void endDocument() throws SAXException { h.endDocument(); }
    public void characters(char[] ch, int start, int length) throws SAXException { h.characters(ch, start, length); }
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { h.ignorableWhitespace(ch, start, length); }
    public void processingInstruction(String target, String data) throws SAXException { h.processingInstruction(target, data); }
    public void startDTD(String name, String publicId, String systemId) throws SAXException { lh.startDTD(name, publicId, systemId); }
    public void endDTD() throws SAXException { lh.endDTD(); }
    public void startEntity(String name) throws SAXException { lh.startEntity(name); }
    public void endEntity(String name) throws SAXException { lh.endEntity(name); }
    public void startCDATA() throws SAXException { lh.startCDATA(); }
    public void endCDATA() throws SAXException { lh.endCDATA(); }
    public void comment(char[] ch, int start, int length) throws SAXException { lh.comment(ch, start, length); }
  }
}
