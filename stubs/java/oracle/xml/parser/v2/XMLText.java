package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.TextImpl;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XMLText: a text node that is an XMLNode
 * (callers cast text clones to XMLNode and print them).
 */
public class XMLText extends TextImpl implements XMLNode
{
  public XMLText(CoreDocumentImpl doc, String data)
  {
    super(doc, data);
  }
}
