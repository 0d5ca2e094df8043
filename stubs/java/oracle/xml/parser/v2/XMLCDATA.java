package oracle.xml.parser.v2;

import org.apache.xerces.dom.CDATASectionImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XMLCDATA: a CDATA section that is an XMLNode.
 */
public class XMLCDATA extends CDATASectionImpl implements XMLNode
{
  public XMLCDATA(CoreDocumentImpl doc, String data)
  {
    super(doc, data);
  }
}
