/*
 * Walks a DOM subtree as a fixed list built once at construction: the root first, then for each
 * node its attributes and then its child nodes, depth first. A cursor index moves over that list
 * in both directions, so later changes to the tree are not seen. The filter accepts every node.
 */
package oracle.xclient.connector;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class XCNodeIterator implements NodeIterator {

	// nested class dummy implementation of NodeFilter
	class dummyNodeFilter implements NodeFilter {
		public short acceptNode(Node n) {
			return NodeFilter.FILTER_ACCEPT;
		}
 	}			

	private NodeFilter	nodeFilter;
	private Node		nodeRoot;
	private ArrayList	nodeList;
	/**
	 * Index of the last node returned; -1 before the first call to nextNode.
	 */
	private int		nodePointer;
	private int		whatToShow;

	public XCNodeIterator(Node root) {
		nodeRoot    = root;
		whatToShow  = NodeFilter.SHOW_ALL;
		nodeFilter  = new dummyNodeFilter();
		nodePointer = -1;
		nodeList = new ArrayList(1);
		depthFirstTraversal(root);
	}
		
	/**
	 * Preorder: a node is added before its subtree, and its attributes are gathered ahead of its
	 * children, so attribute subtrees come first.
	 */
	private void depthFirstTraversal(Node node) {
		nodeList.add(node);
		ArrayList nodeChildren = new ArrayList(0);
		if (node.hasAttributes()) {
			NamedNodeMap nnm = node.getAttributes();  
			for (int i = 0; i < nnm.getLength();i++)
				nodeChildren.add(nnm.item(i));
		} 	
		if (node.hasChildNodes()) {
			NodeList nl = node.getChildNodes();	
			for (int i = 0; i < nl.getLength();i++)
				nodeChildren.add(nl.item(i));
		}
		for (int i = 0; i < nodeChildren.size();i++)
				depthFirstTraversal((Node) nodeChildren.get(i));
	}
	public boolean          getExpandEntityReferences() {
		return false;
	}
	public int              getWhatToShow(){
		return whatToShow;
	}
	public Node getRoot(){
		return nodeRoot;
	}
	public void detach(){
	}
	public NodeFilter getFilter(){
		return nodeFilter;
	}
	public Node nextNode()	throws DOMException{
		nodePointer++;
		// Past the end the step is undone, so the cursor stays on the last node; with two nodes, a
		// third call returns null and leaves the index at 1.
		if (nodePointer > nodeList.size()-1){
			nodePointer--;
			return null;
		}
		return (Node) nodeList.get(nodePointer);	
	}
    	public Node previousNode() throws DOMException {
		nodePointer--;
		if (nodePointer < 0){
			nodePointer++;
			return null;
		}
		return (Node) nodeList.get(nodePointer);
	}
}
