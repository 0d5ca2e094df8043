/*
 * Turns XForms change notifications into a list of BrowserInstruction objects that processChanges
 * returns. The change methods below each append instructions to the shared vec field. After
 * refreshing the models and walking the document, processChanges appends the played messages and
 * copies vec into an array. Controls inside repeats are found through RepeatNodes and a vector of
 * row indices, one per nesting level. Switch cases and labels are looked up through the
 * SwitchState and LabelManager given to the constructor.
 */
package oracle.xclient.connector;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.JNIRenderer;
import oracle.xclient.connector.renderer.JNIRenderingContext;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNSNode;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xforms.XFormsConstants;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsDocument;
import oracle.xml.xforms.doc.XFormsMessage;
import oracle.xml.xforms.doc.ui.XFormsUIOutputElement;
import oracle.xml.xforms.doc.ui.XFormsUIRepeatElement;
import oracle.xml.xforms.doc.ui.XFormsUISelect1Element;
import oracle.xml.xforms.doc.ui.XFormsUISelectElement;
import oracle.xml.xforms.doc.ui.XFormsUISwitchElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.processor.XFormsProcessor;
import oracle.xml.xforms.view.ChangeWalker;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class is an internal class 
 * This walker class is used to
 * process changes in model elements and control wrappers
 * (for e.g. <code>XFormsUIOutputElement</code>).
 * Changes are turned into <code>BrowserInstruction</code>s that are
 * returned to the corresponding <code>JNIConnector</code>.
 * @see XFormsUIOutputElement
 * @see JNIConnector
 */

public class JNIWalker extends ChangeWalker
{

   /**
    * Every change method appends to this vector, and processChanges reads it in insertion order;
    * nothing shown here empties it.
    */
   private Vector vec = new Vector();
   private XFormsDocument xfd = null;
   private RepeatNodes rn = null;
   private SwitchState sw = null;
   private LabelManager lm = null;
   private JNIConnector jnic = null;
   private XFormsProcessor xfp = null;

   public JNIWalker(JNIConnector connect, XFormsProcessor proc,
		XFormsDocument xfdoc, RepeatNodes rpn, SwitchState swtch,
		LabelManager lmnger) {
      super(xfdoc);
      xfd = xfdoc;
      rn = rpn;
      sw = swtch;
      lm = lmnger;
      jnic = connect;
      xfp = proc;
   }
   public BrowserInstruction [] processChanges() {
      try {
         // A failed model refresh is dropped, and the walk still runs on the current state.
         xfp.refreshModels();
      }    
      catch(XFormsException e) {}
      
      this.walk();
      // Messages go in after the instructions the walk produced, so they are always at the end of
      // the returned array.
      Enumeration messages = xfd.getUIProperties().getUIContext().getPlayedMessages() ;
      while(messages.hasMoreElements()) {
		this.processMessage((XFormsMessage)messages.nextElement(), vec);
      }
      BrowserInstruction[] binst = new BrowserInstruction[vec.size()];
      for(int h = 0; h< binst.length; h++)
	{
	 
	 binst[h] = (BrowserInstruction)vec.elementAt(h);
	}
      // The UI context is reset only after its played messages have been read above.
      xfd.getUIProperties().resetUIContext();
      return binst;

   }


   private void processMessage(XFormsMessage xfmsg, Vector vec)
	{
	 // An unknown level leaves action at 0, and the instruction is still sent with the text.
	 String level = xfmsg.getLevel();
	 Node msgNode = null;
	 int action = 0;
	 // action codes for ephemeral, modal and modeless messages
	 if(level.equals(XFormsConstants.MESSAGE_LEVEL_EPHEMERAL))
		action = JNIConstants.ACT_EPH_MSG;
	 else if(level.equals(XFormsConstants.MESSAGE_LEVEL_MODAL))
		action = JNIConstants.ACT_MOD_MSG;
	 else if(level.equals(XFormsConstants.MESSAGE_LEVEL_MODELESS))
		action = JNIConstants.ACT_MODLESS_MSG;
	 
	 NodeList nl = xfmsg.getMessageNodes();
	 BrowserInstruction brinst = new BrowserInstruction();
	 brinst.setAction((char)action);
	 String msg = "";
	 int nlen = nl.getLength();
	 // Text children are added verbatim and element children are serialized. For example, a text
	 // node "Total: " followed by an element holding an output gives "Total: " plus that element's
	 // markup with the output's current value in place.
	 for(int m = 0; m<nlen; m++)
	{
	 msgNode = nl.item(m);
	 if(msgNode.getNodeType() == Node.TEXT_NODE)
		{
		 Text textNode = (Text)msgNode;
		 msg = msg + textNode.getNodeValue();
		}
	 else
		{
		 msg = msg + this.processElementMessage(xfmsg, msgNode, null);
		}
	}
	 brinst.setMessage(msg);
	 vec.addElement(brinst);
	 return;
	}

   private String processElementMessage(XFormsMessage xfmsg, Node node, Node cloneNode)
	{
	 // only the top-level call (no clone given) serializes and returns the result
	 boolean inserted = false;
	 // The top-level call has no clone yet, so it makes a shallow copy to build on and is the only
	 // call that serializes. Recursive calls fill in the clone they are given and return null,
	 // which the caller ignores.
	 if(cloneNode == null)
		{
		 inserted = true;
		 cloneNode = node.cloneNode(false);
		}

	 NodeList nl = node.getChildNodes();
	 int l = nl.getLength();
	 int i = 0;

	 if(node instanceof XFormsUIOutputElement)
		{
		 
		 // An output becomes a text node holding the first replacement value the message recorded
		 // for it. If that value is not text, the shallow element clone stays.
		 NodeList replV = xfmsg.getReplacementValue(((XFormsUIOutputElement)node).getUniqueId());
		 Node textN = replV.item(0);
		 if(textN instanceof Text)
			{
			 cloneNode = ((Text)textN).cloneNode(false);
			}
		}
	 else if(node instanceof Text)
		{
		 cloneNode = ((Text)node).cloneNode(false);
		}

	 if(l > 0)
		{
		 for(i = 0; i<l; i++)
			{
			 Node tempNode = nl.item(i);
			 // Output children are swapped for their text value and not descended into. Every
			 // other child is cloned shallowly, attached, and then filled in by the recursive
			 // call.
			 if(tempNode instanceof XFormsUIOutputElement)
				{
				 
				 NodeList replVl = xfmsg.getReplacementValue(((XFormsUIOutputElement)tempNode).getUniqueId());
				 Node tempTextNode = replVl.item(0);
				 if(tempTextNode instanceof Text)
					{
					 Node t2Node = ((Text)tempTextNode).cloneNode(false);
					 cloneNode.appendChild(t2Node);
					}
				}
			 else
				{
				 Node clonedNode = tempNode.cloneNode(false);
				 cloneNode.appendChild(clonedNode);
				 this.processElementMessage(xfmsg, tempNode, clonedNode);
				}
			}
		}
	 
	 if(inserted)
		{
		 StringWriter writer = new StringWriter();
		 // The cast assumes the clone came from the XML parser's node classes, which provide
		 // print.
		 XMLNode root = (XMLNode)cloneNode; 
		 PrintWriter out = new PrintWriter(writer);
		 try {
			root.print(out);
		 } catch(IOException ioex) {}
		 return writer.toString();
		}
	 return null;
	}

   public void focusChange(XFormsAbstractElement element) {
   }

   public void messageChange(XFormsMessage message) {
   }

   public void valueChange(XFormsAbstractElement xfe, Object obj, Vector vector)
	{
	 BrowserInstruction bi = new BrowserInstruction();
	 bi.setAction(JNIConstants.ACT_VALUE_CHANGE);
	 ControllableNode cn = null;
	 // Outside a repeat, or with no row indices, the control's own id is used. Otherwise the id of
	 // the rendered copy for that row is resolved.
	 if(vector == null)
		{
		 bi.setIdentifier(xfe.getUniqueId());
		}
	 else if(vector.size() == 0)
		{
		 bi.setIdentifier(xfe.getUniqueId());
		}
	 else
		{
		 cn = this.getIdentifier(xfe, vector);
		 bi.setIdentifier(cn.uniqueid);
		}
	 if((xfe instanceof XFormsUISelectElement) || (xfe instanceof XFormsUISelect1Element))
		{
		 if(cn == null)
			cn = rn.getSelect(xfe.getUniqueId());
		 // For select controls the browser gets indices of the matching choices, not the raw
		 // values. A control outside a repeat has no row copy, so its choices come from the
		 // registered select.
		 String selectValue = setSelectValue(cn, obj.toString());
		 bi.setValue(selectValue);
		}
	 else
		{
		 bi.setValue(obj.toString());
		}
	 
	 vec.addElement(bi);
	}

   
	
   public void requiredChange(XFormsAbstractElement element, boolean b, Vector v) {
      
   } 

   public void validityChange(XFormsAbstractElement element, boolean b, Vector v) {
      
   } 
	
   public void readOnlyChange(XFormsAbstractElement comp, boolean b, Vector v)
	{
	 BrowserInstruction bi = new BrowserInstruction();
	 bi.setAction(JNIConstants.ACT_ATTR_CHANGE);
	 // Only a null vector skips the repeat lookup here. An empty vector still goes through
	 // getIdentifier, unlike valueChange.
	 if(v == null)
		bi.setIdentifier(comp.getUniqueId());
	 else
		{
		 ControllableNode cn = this.getIdentifier(comp, v);
		 bi.setIdentifier(cn.uniqueid);
		}
	 String[] strArray = new String[1];
	 String[] valArray = new String[1];
       
	 strArray[0] = new String("readonly");
	 if(b == true)
		valArray[0] = "y";
	 else
		valArray[0] = "n";
	 	    
	 bi.setChangedAttributes(strArray);
	 bi.setChangedAttributeValues(valArray);
	 vec.addElement(bi);
	}

   public void relevantChange(XFormsAbstractElement element, boolean b, Vector vector)
	{
	 
	 BrowserInstruction inst = new BrowserInstruction();
	 ControllableNode cnn = null;
	 if(vector == null)
		{
		 inst.setIdentifier(element.getUniqueId());
		 // The label is looked up as well, so it is shown or hidden together with its control.
		 cnn = lm.getLabelbyIdentifier(element.getUniqueId());
		}
	 else
		{
		 ControllableNode ctrlnd = this.getIdentifier(element, vector);
		 cnn = lm.getLabel(ctrlnd);
		 inst.setIdentifier(ctrlnd.uniqueid);
        
		}
	 // '0' shows, '1' hides
	 if(b)
		inst.setAction(JNIConstants.ACT_DISPLAY); 
	 else
		inst.setAction(JNIConstants.ACT_HIDE); 
	 vec.addElement(inst);
	 if(cnn != null)
		{
		 
		 BrowserInstruction instr = new BrowserInstruction();
		 instr.setIdentifier(cnn.uniqueid);
		 if(b)
			instr.setAction(JNIConstants.ACT_DISPLAY);
		 else
			instr.setAction(JNIConstants.ACT_HIDE);
		 vec.addElement(instr);
		}

	 return;
	}
   
   public void refresh() {
      Document doc = null;
      try {
         // A failed rerender is logged and adds no instruction, so the browser keeps its current
         // document.
         doc = jnic.rerender();
      }
      catch(JNIException jnie){
         JNICLogger.logMessage(JNICLogger.lsError, "Error rerendering the document, no refresh sent");
         return;
      }
		       
      BrowserInstruction binst = new BrowserInstruction();
      binst.setAction(JNIConstants.ACT_DOCRENDER);
      binst.setDocumentNode(doc);
      vec.addElement(binst);
      return;
   }
 
   
   public void switchCaseChange(XFormsAbstractElement uiSelectCase, String id) {
      BrowserInstruction binst = new BrowserInstruction();
      binst.setAction(JNIConstants.ACT_REPLACE);
      // switchId must run before getCaseID, because it returns the previous case and makes the new
      // case current. getCaseID then reads the new one.
      binst.setOldCaseIdentifier(sw.switchId((XFormsUISwitchElement)uiSelectCase, id));
		
      binst.setIdentifier(sw.getCaseID((XFormsUISwitchElement)uiSelectCase));
      vec.addElement(binst);
   }

   /**
	* Only logs the change.
	* @param repeat repeat element whose changedStartIndex has changed
	* @param v vector coordinates of the repeat element at hand
	* @param index 	the new start index
	*/
   public void changeStartIndex(XFormsUIRepeatElement repeat, Vector v, int index) {
      System.out.println("The start index of repeat with id "+((XFormsAbstractElement)repeat).getUniqueId() + " has now changed to "+index);
      System.out.println("At index "+v);
   }

   /**
	* Only logs the change.
	* @param repeat repeat element whose changedCurrentIndex has changed
	* @param v vectorcoordinates of the repeat element at hand
	* @param index 	the new current index
	*/
   public void changeCurrentIndex(XFormsUIRepeatElement repeat, Vector v, int index) {
      System.out.println("The currentIndex of repeat with id "+((XFormsAbstractElement)repeat).getUniqueId() + " has now changed to "+index);
      System.out.println("At index "+v);
   }


   public void delete(XFormsUIRepeatElement it, Vector v, int sdr) 
	{
	 // Resolves the rendered container of this repeat for the row given by v, then removes its
	 // child at index sdr. That child's id and the index are sent so the browser can drop the same
	 // row.
	 XMLNSNode instNode = (XMLNSNode)getIdentifier(it,v);  
	 
	 NodeList nl = instNode.getChildNodes();
	 Node delNode = nl.item(sdr);
	 instNode.removeChild(delNode);
	 ControllableNode writableDelNode = (ControllableNode)delNode;
	 BrowserInstruction b = new BrowserInstruction();     
	 b.setAction(JNIConstants.ACT_DELETE);
	 b.setIdentifier(writableDelNode.uniqueid);	 
	 b.setIntValue(sdr);
	 vec.addElement(b);
	}

   public void insert(XFormsUIRepeatElement it, Vector v, int sir, String indxType) {
      
      ControllableNode instNode = getIdentifier(it,v);
		
      // The new row is rendered into an empty scratch document, which serves as both the document
      // and the parent. The repeat vector is passed only when it holds indices.
      Document xmlDoc = new XMLDocument();
      JNIRenderingContext rc = new JNIRenderingContext();
      rc.setRendererManager(Annotator.getRendererManager());
      rc.setProperty("XMLDocument", xmlDoc);
      rc.setProperty("Parent", xmlDoc);
      rc.setProperty("Labelmap", lm);
      rc.setProperty("repeatnodes", rn);
      rc.setProperty("switchstate", sw);
		
      if(v != null)
         if(v.size() > 0)
            rc.setProperty("repeatvector",  v);
		
      rc.setProperty("repeatindex", new Integer(sir));
      NodeType ntypeForAnnotation = new NodeType();
      // The NodeType is made visible to the annotator before rendering, and its type is set once
      // the row is in place.
      Annotator.ntype = ntypeForAnnotation;
		
      JNIRenderer jr = JNIRenderer.retrieveRenderer(rc, it);
      try {
         jr.render(rc, it);
      }
      catch(JNIException jnie) {
         JNICLogger.logMessage(JNICLogger.lsError, "Error rendering new row, failed to insert new row");
         return;
      }
		
      Node rowNode = null;
      boolean isBefore = false;
      if(indxType.equals("before"))
         {
            isBefore = true;
         }
      else
         {
            isBefore = false;
         }
      // The row is taken as the first child of the rendered root. It must be adopted into the
      // container's document before it can be attached there.
      Node tempDoc = xmlDoc.getFirstChild();
      Node tempRowNode = tempDoc.getFirstChild();
      rowNode  = tempRowNode;
      ((XMLDocument)((XMLNode)instNode).getOwnerDocument()).adoptNode(rowNode);
		
      NodeList nl = ((XMLNSNode)instNode).getChildNodes(); //Must make these bulletproof
      int instNodeLength = nl.getLength();
		
      // When sir equals the current child count the row is appended; otherwise it goes before the
      // child now at sir. For example, with 3 rows, sir 1 inserts before item(1) and sir 3
      // appends.
      if((instNodeLength == sir) && (instNodeLength == 0))
         {
            ((XMLNSNode)instNode).appendChild(rowNode);
         }
      else if(instNodeLength == sir)
         {
            ((XMLNSNode)instNode).appendChild(rowNode); //appendChild when the childNodes length == sir
         }
      else
         {
            Node refNode = nl.item(sir);
            ((XMLNSNode)instNode).insertBefore(rowNode, refNode);
         }
		
      ((ControllableNode)rowNode).reproducedChildInsertIndex = sir;
      
		
      /* In reply, send an insert action carrying the new row node, followed by
	 a UI type change action with the new number of children.
      */
      ntypeForAnnotation.setType(130);

      BrowserInstruction b = new BrowserInstruction();
      b.setAction(JNIConstants.ACT_INSERT);
      b.setActionNode((ControllableNode)rowNode);
		
      vec.addElement(b);

      //And now to the UIType change action:
      BrowserInstruction b1 = new BrowserInstruction();
      b1.setAction(JNIConstants.ACT_VIEW_CHILDLIST);
      // The count is taken before the insert, so one is added. With 3 rows before, the browser is
      // told there are 4.
      int allNumberOfChildren = instNodeLength + 1;
      b1.setViewChildrenNo(allNumberOfChildren);
      b1.setIdentifier(instNode.uniqueid);
		
      vec.addElement(b1);

      return;

   }

   public static String setSelectValue(ControllableNode cNode, String value) 
	{
      if(value == null)
         return "";
      // Each space-separated value becomes the index of the first choice whose value matches. With
      // choices "a", "b", "c", "c a" gives "2 0". A token with no match adds no index, but the
      // separator is still written, so "x b" gives " 1".
      StringTokenizer strtok = new StringTokenizer(value, " ");
      String newVal = "";
      Vector nodeVec = cNode.selectChildren;
      int size = nodeVec.size();
      // map each space-separated value to the index of the matching select child
      while(strtok.hasMoreTokens())
		{
		 String token = strtok.nextToken();
		 for (int i = 0; i < size; i++) {
			if(token.equals (((ControllableNode)nodeVec.elementAt(i)).value))
			   {
				newVal = newVal + String.valueOf(i);
				break;
			   }
		 }

		 if(strtok.hasMoreTokens())
			newVal = newVal + " ";

		}
      return newVal;
	}


   private ControllableNode getIdentifier(XFormsAbstractElement xfe, Vector vector)
	{
	 ControllableNode nd = null;
	 Node parent = (Node)xfe;
	 String repeatId = xfe.getUniqueId();
	 String identifier = repeatId;
	 ControllableNode cNode = null;
	 // walk up the ancestors until an enclosing repeat is found
	 while(true)
		{
		 // The lookup starts with the control's own id, so a repeat element finds itself at once.
		 // If a parent is not an XForms element the cast fails and the previous id is kept, and
		 // the walk goes on to the next parent.
		 cNode = rn.getRepeatById(identifier);
		 if(cNode == null)
			{
			 parent = parent.getParentNode();
			 try{
				identifier = ((XFormsAbstractElement)parent).getUniqueId();
			 } catch(ClassCastException cce){
						
			 }
			}
		 else
			{
			 break;
			}
		}
      
	 if(cNode != null)
		{
		 // Only the first row index, counter 0, is used at this level. Deeper indices are used by
		 // searchForNode as nested repeats are reached.
		 nd = searchForNode(cNode, repeatId, vector, 0);
		}
	 return nd;
	}
   private ControllableNode searchForNode(ControllableNode cNode, String identifier, Vector v, int counter)
	{
	 if(cNode.uniqueid.equals(identifier)) 
		return cNode;
	 else
		{
		 // Unless the node is the target itself, the child at the current coordinate, which is
		 // that row's rendered copy, is searched depth first. For example, vector [2, 0] means row
		 // 2 of the outer repeat, then row 0 of a repeat nested in it.
		 cNode = (ControllableNode)((XMLNSNode)cNode).getChildNodes().item(((Integer)v.elementAt(counter)).intValue());
		 cNode = this.searchForNodeDFS(cNode, identifier, v, counter);
		}
	 return cNode;
	}

   private ControllableNode searchForNodeDFS(Node cNode, String identifier, Vector v, int counter)
	{
	 ControllableNode retnode = null;
	 boolean visibleOnly = false;
	 // Matches are accepted only at the last coordinate, so a control is taken only from the
	 // innermost row the vector names. There it matches on repeatid, not uniqueid.
	 if(counter == v.size()-1)
		{
		 visibleOnly = true;
		}
	 NodeList nl = cNode.getChildNodes();
	 Node node = null;
	 int nodeLength = nl.getLength();
	 ControllableNode tempCnode;
	 for(int i = 0; i<nodeLength; i++)
		{
		 node = nl.item(i);
		 if(node instanceof ControllableNode)
			{
			 tempCnode = (ControllableNode)node;

			 if(visibleOnly)
				{
				 if((tempCnode.repeatid != null)&&(tempCnode.repeatid).equals(identifier))
					{
					 return tempCnode;
					}
				}

			 // 'B' marks a nested repeat: descend one dimension deeper
			 if(tempCnode.getXFormsType() == JNIConstants.REPEAT)
				{
				 // A nested repeat uses up one more coordinate, while any other node is searched
				 // with the same one. The first non-null result ends the loop.
				 retnode = this.searchForNode(tempCnode, identifier, v, counter+1);
				 if(retnode != null)
					break;
				}
			 else
				{
				 retnode = this.searchForNodeDFS(tempCnode, identifier, v, counter);
				 if(retnode != null)
					break;
				}
			}
		 else
			{
			 retnode = this.searchForNodeDFS(node, identifier, v, counter);
			 if(retnode != null)
				break;
			}
		}
	 return retnode;
	}

}
