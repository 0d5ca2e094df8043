package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XMLParser: parses XML with Xerces'
 * namespace-aware, non-validating SAX parser (external DTDs are not loaded) and
 * hands the events to the handler of the subclass.
 */
public abstract class XMLParser
{
  /** The handler that receives the content and lexical events of a parse. */
  protected abstract DefaultHandler getHandler();

  public void parse(InputStream in) throws XMLParseException, SAXException, IOException
  {
    SAXParser p = new SAXParser();
    p.setFeature("http://xml.org/sax/features/namespaces", true);
    p.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DefaultHandler h = getHandler();
    p.setContentHandler(h);
    p.setProperty("http://xml.org/sax/properties/lexical-handler", h);
    p.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) { }
      public void error(SAXParseException e) { }
      public void fatalError(SAXParseException e) throws SAXException { throw new XMLParseException(e); }
    });
    p.parse(new InputSource(in));
  }
}
