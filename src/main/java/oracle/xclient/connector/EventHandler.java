/*
 * Turns a GUI event from the native browser side into XForms processor calls and answers with
 * browser instructions. handleEvent resolves the event's target and repeat context through
 * RepeatNodes, dispatches on the event type and refreshes the models. It then checks static fields
 * shared with the rest of the program: an HTTP error gives a message instruction, a pending
 * document URL gives navigation or an instance merge, and otherwise JNIWalker converts the
 * recorded UI changes. Select and deselect events pass space-separated item positions that are
 * mapped to item storage values before processSelect is called.
 */
package oracle.xclient.connector;

import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xml.parser.v2.XMLNSNode;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xforms.XFormsConstants;
import oracle.xml.xforms.doc.XFormsDocument;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.processor.XFormsProcessor;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventHandler
{
  /**
   * Target URL of a pending navigation or instance replacement; the code here only resets it at
   * the start of each event and reads it after the models refresh.
   */
  public static String newDocumentURL     = null;
  /**
   * Chooses between navigating to newDocumentURL (false) and merging it into the current document
   * (true).
   */
  public static boolean replaceInstance   = false;
  
  private static String DELIMITER         = XFormsConstants.REPEAT_INDEX_DELIMITER;
  
  /**
   * HTTP status of a failed request, with -1 meaning none; any value of 0 or more makes
   * handleEvent return only errorMsg.
   */
  public static int httpErrorCode         = -1;
  public static String errorMsg           = null;
  
  /**
   * Handle a gui event on the xform. Generate an XFormsEvent and let the
   * processor deal with it
   */
  public static BrowserInstruction[] handleEvent(int eventType, String id, String value, 
                                                 XFormsDocument xfDoc, XFormsProcessor xfProc,
		                                 RepeatNodes nodeManager, SwitchState switchState,
		                                 LabelManager labMgr,
		                                 JNIConnector connector) throws XFormsException, JNIException
  {
    // The shared fields are reset before processing, so only values set while handling this event
    // are seen below.
    newDocumentURL  = null;
    replaceInstance = false;
    httpErrorCode   = -1;
    errorMsg        = null;
    
    String targetNodeId          = id;
    // A null here means the id is not a known controllable node; the select lookup is tried
    // instead and the repeat context is left empty.
    ControllableNode node        = nodeManager.getNodeById(id);
    Vector repeatContext;
    
    //figure out what node is the target of this event and calculate the
    //repeat context
    if(null != node)
    {
      // Events are routed to the node's repeatid rather than the incoming id, with the indices
      // giving the position inside the repeat.
      targetNodeId  = node.repeatid;
      repeatContext = createRepeatContext(node, nodeManager);
    }
    else
    {
      node          = nodeManager.getSelect(targetNodeId);
      repeatContext = new Vector();
    }
    
    // Clearing and then recording means the walker later sees only the UI changes caused by this
    // event.
    xfDoc.clearUIChanges();
    xfDoc.recordUIChanges();

    switch(eventType)
    {
      case JNIConstants.DOM_NEXT:                       xfProc.processEvent(XFormsConstants.XFORMS_NEXT, targetNodeId, repeatContext);
	                                                break;
      case JNIConstants.DOM_PREV:                       xfProc.processEvent(XFormsConstants.XFORMS_PREVIOUS, targetNodeId, repeatContext);
	                                                break;
      case JNIConstants.DOM_HELP:                       xfProc.processEvent(XFormsConstants.HELP, targetNodeId, repeatContext);
                                                        break;
      case JNIConstants.DOM_HINT:                       xfProc.processEvent(XFormsConstants.HINT, targetNodeId, repeatContext);
                                                        break;
      case JNIConstants.DOM_ACTIVATE:                   xfProc.processActivateEvent(targetNodeId, repeatContext);
	                                                break;
      case JNIConstants.DOM_VALUE_CHANGED:              xfProc.processInput(targetNodeId, repeatContext, value);
                                                        break;
      case JNIConstants.DOM_FOCUS:                      xfProc.processUIFocusIn(targetNodeId);
	                                                xfProc.processEvent(XFormsConstants.XFORMS_DOM_FOCUS_IN, targetNodeId, repeatContext);
      	                                               	break;
      case JNIConstants.DOM_BLUR:                       xfProc.processEvent(XFormsConstants.XFORMS_DOM_FOCUS_OUT, targetNodeId, repeatContext);
                                                        break;
      case JNIConstants.DOM_SELECT:                     // Same handling as a selection change
                                                        processUISelectionChanged(xfProc, targetNodeId, value, node, repeatContext);
                                                        break;
      case JNIConstants.DOM_DESELECT:                   // The user changed the selected item
        processUISelectionChanged(xfProc, targetNodeId, value, node, repeatContext);
        break;
      default:                                          break;
    }
     
    //synchronizes all the xforms model objects 
    xfProc.refreshModels();
    
    // The error check comes before navigation, so an error message wins even if a URL was also
    // set.
    if (httpErrorCode >=0) {
      BrowserInstruction[] instructions = new BrowserInstruction[1];
      instructions[0] = new BrowserInstruction();
      instructions[0].setAction(JNIConstants.ACT_MOD_MSG);
      instructions[0].setMessage(errorMsg);
      return instructions;
    }    
   
	if(newDocumentURL != null)
	{  
	  if(replaceInstance == false)
	  {
        BrowserInstruction[] instructions = new BrowserInstruction[1];
        instructions[0] = new BrowserInstruction();
        instructions[0].setAction(JNIConstants.ACT_NAVIGATE);
	    instructions[0].setNavigationUrl(newDocumentURL);
	    newDocumentURL = null;
	    return instructions;
	  }
	  else
	    {
	      // With replaceInstance set, the URL is merged through the connector and the returned DOM
	      // is rendered instead of navigating away.
	      Document dom              = connector.mergeInstance(newDocumentURL);
	      BrowserInstruction[] instructions = new BrowserInstruction[1];
	      instructions[0] = new BrowserInstruction();
          instructions[0].setAction(JNIConstants.ACT_DOCRENDER);
	      instructions[0].setDocumentNode(dom);
	      replaceInstance           = false;
	      newDocumentURL            = null;
	      return instructions;
	    }
	}
	
    // The normal path, reached when there is no error and no pending URL.
    JNIWalker walker = new JNIWalker(connector, xfProc, xfDoc, nodeManager, switchState, labMgr);
    return walker.processChanges();
  }  

  /**
   * Create a repeat context for the given node. Walk up the dom from the give
   * node and record the indices of the containing children nodes.
   */
  private static Vector createRepeatContext(ControllableNode node, RepeatNodes nodeManager)
  {
    Node pointer     = node;
    Vector vec       = new Vector();
    Vector vec2      = new Vector();
    ControllableNode repeat    = nodeManager.getRepeatById(((ControllableNode)pointer).uniqueid);

    while(repeat == null)
    {
      Node parent = pointer.getParentNode();
      if(parent instanceof ControllableNode)
      {
        ControllableNode cnode = (ControllableNode)parent;
        // A REPEATCHILD's position among its container's children is the repeat index; the match
        // uses identity (==), and if nothing matches no index is recorded.
        if(cnode.type == JNIConstants.REPEATCHILD)
        {
          ControllableNode cnodeAttr = (ControllableNode)((XMLNode)cnode).getParentNode();
          NodeList children          = ((XMLNSNode)cnodeAttr).getChildNodes();
          int numChildren            = children.getLength();
          int index                  = 0;

          for(index=0;index<numChildren;index++)
          {
            if(children.item(index) == cnode)
            {
              vec.addElement(new Integer(index));
              break;
            }
          }
          // The walk jumps to the container, so the next step checks whether that container is the
          // repeat itself.
          pointer    = cnodeAttr;
          repeat     = nodeManager.getRepeatById(((ControllableNode)pointer).uniqueid);

          continue;
        }
        pointer    = parent;
        repeat     = nodeManager.getRepeatById(((ControllableNode)pointer).uniqueid);
      }
    }

    int size = vec.size();

    // Reverses the indices so the outermost comes first: collected [3, 0] becomes [0, 3] (i=1
    // takes element 1, i=2 takes element 0).
    for(int i=1;i<size+1;i++)
      vec2.addElement(vec.elementAt(size-i));

    return vec2;
  }

  /**
   * The selection changed on a select/select1 node.
   */
  private static void processUISelectionChanged(XFormsProcessor xfProc, String id, String commaSepList, 
		                                ControllableNode node, Vector repeatContext) throws XFormsException, JNIException
  {  
    String childStorageValue = null; 
    // Only select and select1 nodes carry selectChildren, so other types are logged and rejected
    // before any token is read.
    if(node.type != JNIConstants.SELECT && node.type != JNIConstants.SELECT1)
    {       
      JNIException ex =new JNIException("Node id returned is not a select/select1 node", JNIException.XFORMS_EVENT_PROCESSING_ERROR);
      JNICLogger.logMessage(JNICLogger.lsError, "Node id returned is not a select/select1 node");
      throw ex;
    }    
      
    // The value is split on spaces, not commas; "0 2" calls processSelect for child 0 and then
    // child 2, and an empty value makes no calls.
    StringTokenizer tokenizer = new StringTokenizer(commaSepList, " ");
      
    while(tokenizer.hasMoreTokens())
    {
      // Each token must be an integer position within selectChildren; otherwise parseInt or
      // elementAt throws.
      int pos = Integer.parseInt(tokenizer.nextToken());
      childStorageValue = ((ControllableNode)node.selectChildren.elementAt(pos)).valueElementId;
      getItemStorageValue(xfProc,id,repeatContext,childStorageValue);
    }
  }

  /**
   * Splits an item storage value on the repeat index delimiter: the first token is the item value
   * and each later token is parsed as an integer index, so a value made of an item and two numeric
   * parts 2 and 0 yields indices [2, 0].
   */
  private static void getItemStorageValue(XFormsProcessor xfProc, String id, Vector repeatContext, String value) throws XFormsException 
  {
    StringTokenizer tokenizer = null; 
    String itemValue          = null;
    Vector indices            = null;
    
    tokenizer = new StringTokenizer(value, DELIMITER);
    // nextToken throws if the value contains only delimiters or is empty.
    itemValue = tokenizer.nextToken();
    indices   = new Vector();
    while(tokenizer.hasMoreTokens())
      indices.add(Integer.valueOf(tokenizer.nextToken()));
    
    xfProc.processSelect(id, repeatContext, itemValue, indices);
  }
  
}
