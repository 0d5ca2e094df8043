/*
 * Copies a comment node's text into a new comment in the output document and appends it under the
 * context's current parent element.
 */
package oracle.xclient.connector.renderer;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLCommentRenderer extends JNIRenderer {
    public Node renderXMLContent(JNIRenderingContext jnirc, Node n) {
	Element e = (Element)jnirc.getProperty(JNIConstants.PARENT);
	Document d = (Document)jnirc.getProperty(JNIConstants.XMLDOCUMENT);

	// The node must be a Comment. Only its text is carried over, into a node owned by the output
	// document.
	Comment c = (Comment)n;
	Node newC = d.createComment(c.getData());
	e.appendChild(newC);
	return newC;
    }
    public void postRenderXMLContent(JNIRenderingContext jnirc, Node n) {
    }
}
