/*
 * Holds the UI state for one rendered XForms control as an element of the annotated DOM: label,
 * hint, help and alert text, value, visibility, listened events, switch alternatives, repeat
 * reproduction links and pending attribute changes. Renderers fill in the public fields directly,
 * and readers use the getters. Each node's DOM node type comes from the NodeType it shares with
 * Annotator's current render, not from a fixed constant.
 */
package oracle.xclient.connector;

import java.util.Vector;

import oracle.xml.parser.v2.XMLElement;

public class ControllableNode extends XMLElement
{
  public String alertContent;
  public String helpContent;
  public String hintContent;
  public String labelContent;

  public ControllableNode label;
  
  /**
   * Used as a set of bit flags, one for each event type that listeners should register for.
   */
  public int eventsBitMask; //the events for which listening must be performed

  public boolean isVisible = true;
  public String  value;
  public boolean isConditionalAttrChange;
  public boolean isConditionalHidden;
  
  public boolean isEventSource;
  
  /**
   * Shared with every node created during the same render, so a change made through one reference
   * shows up on all of them.
   */
  public NodeType ntype;
  public boolean isGroup = false;
  public boolean isRowReproducer = false;
  public boolean isCellReproducer = false;
  
  /**
   * alternativeno appears to index into alternatives; neither is checked here.
   */
  public int alternativeno;
  public ControllableNode[] alternatives;
  
  public boolean isReplaceable = false;
  
  /**
   * Only stored and returned here; changedAttrNo starts at 0 and is not tied to the lengths of the
   * two arrays.
   */
  public String[] changedAttrNames;
  public short changedAttrNo = 0;
  public String[] changedAttrValues;

  /**
   * Reproducer fields link a repeated child to the node it was reproduced from and hold where it
   * is inserted among that node's children.
   */
  public int reproducedChildInsertIndex;
  public ControllableNode reproducer;
  public boolean isReproducedChild = false;
  public boolean isReproducer = false;
  
  /**
   * Unique id
   */
  public String uniqueid;

  /**
   * repeatID
   */
  public String repeatid;

  // event type like references in XFormsEvent
  public char     type;  
  /**
   * Raw Vector, so callers must cast whatever they take out of it.
   */
  public Vector     selectChildren;


  public String     valueElementId;

  public ControllableNode(String uri, String nsPrefix, String
                          unqName, String baseURI)
  {
    super(uri, nsPrefix, unqName, baseURI);
    // Takes the NodeType set in Annotator.render; a node built when no render has run gets null
    // here, and getNodeType then fails.
    ntype = Annotator.ntype;
  }

  public boolean isVisible()
  {
    return isVisible;
  }
  
  
  /**
   * Reads the shared NodeType each time it is called, so the result changes with that object, for
   * example 130 once Annotator.render has finished.
   */
  public short getNodeType()
  {
    return (short)ntype.getType();
  }

	/**
	 * Returns the event-type character stored in type, which is not the same as getNodeType.
	 */
	public char getXFormsType()
	{
	  return type;
	}


  public boolean isRowReproducer()
  {
    return isRowReproducer;
  }

  public boolean isGroup()
  {
    return isGroup;
  }
  
  public boolean isCellReproducer()
  {
    return isCellReproducer;
  }
  
  public ControllableNode getLabelNode()
  {
    return label;
  }
  
  public boolean isConditionalHidden()
  {
    return isConditionalHidden;
  }
  
  public boolean isEventSource() {
    return isEventSource;
  }
  
  public boolean isConditionalAttrChange()
  {
    return isConditionalAttrChange;
  }
  
  public boolean isReplaceable()
  {
    return isReplaceable;
  }
  
  public ControllableNode[] getAlternatives()
  {
    return alternatives;
  }
  
  public int getAlternativeNo()
  {
    return alternativeno;
  }
  
  public boolean isReproducer()
  {
    return isReproducer;
  }

  public boolean isReproducedChild()
  {
    return isReproducedChild;
  }
  
  public ControllableNode getReproducer()
  {
    return reproducer;
  }
  
  public String[] getChangedAttrNames()
  {
    return changedAttrNames;
  }
  
  public String[] getChangedAttrValues()
  {
    return changedAttrValues;
  }
  
  public short getChangedAttrNo()
  {
    return changedAttrNo;
  }
  
  public int getReproducedChildInsertIndex()
  {
    return reproducedChildInsertIndex;
  }

  public String getHelpContent()
  {
    return helpContent;
  }

  public String getHintContent()
  {
    return hintContent;
  }

  public String getAlertContent()
  {
    return alertContent;
  }
  
  public String getLabelContent()
  {
    return labelContent;
  }
  
  public String getValue()
  {
    return value;
  }

  // get the bitmask of events that should be listened
  public int getEventsBitMask()
  {
    return eventsBitMask;
  }

  /**
   * Returns null unless uniqueid has been assigned.
   */
  public String getUniqueID(){
    return uniqueid;
  }

}
