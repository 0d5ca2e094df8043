/*
 * Copies a CDATA section into the output document and appends it under the parent held in the
 * rendering context.
 */
package oracle.xclient.connector.renderer;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLCDATARenderer extends JNIRenderer {
    public Node renderXMLContent(JNIRenderingContext jnirc, Node n) {
	// The context must hold an Element for PARENT and a Document for XMLDOCUMENT. The node passed
	// in must be a CDATASection, or these casts fail.
	Element e = (Element)jnirc.getProperty(JNIConstants.PARENT);
	Document d = (Document)jnirc.getProperty(JNIConstants.XMLDOCUMENT);

	CDATASection c = (CDATASection)n;	
	Node newC = d.createCDATASection(c.getData());
	e.appendChild(newC);
	return newC;
    }
    public void postRenderXMLContent(JNIRenderingContext jnirc, Node n) {
    }
}
