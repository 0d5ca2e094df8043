package oracle.xclient.connector;

import org.w3c.dom.Document;

/**
 * BrowserInstruction.java - Bean to describe action in physical tree
 */

public class BrowserInstruction
{

  // event type like references in XFormsEvent
  char m_action = 0;

  // physical node to initiate action from
  ControllableNode m_actionNode = null;

  // document node that is target of instruction
  Document m_doc = null;

  // optional parameters depending on type
  String m_message = null;      // message string to show
  String m_navigateUrl = null;  // URL to navigate to
  String m_value = null;        // value that changed
  int m_intValue = 0;           // integer value, like submethod
  String m_identifier = null;   // case identifier
  String[] m_changedAttributes = null; // changed attribute names
  String[] m_changedAttributeValues = null; // changed attribute values
  String m_oldCaseIdentifier = null; // case that needs to be hidden
  int m_viewStartChildIndex = 0;
  int m_viewChildrenNo = 0;

// ************************************************************
//
// Getters and Setters for property fields
//
// ************************************************************
public char getAction()
{
  return m_action;
}

public void setAction(char action)
{
  m_action = action;
}

public ControllableNode getActionNode()
{
  return m_actionNode;
}

public void setActionNode(ControllableNode node)
{
  m_actionNode = node;
}

public Document getDocumentNode()
{
  return m_doc;
}

public void setDocumentNode(Document doc)
{
  m_doc = doc;
}

public String getMessage()
{
  return m_message;
}

public void setMessage(String message)
{
  m_message = message;
}

public String getNavigationUrl()
{
  return m_navigateUrl;
}

public void setNavigationUrl(String url)
{
  m_navigateUrl = url;
}

public String getValue()
{
  return m_value;
}

public void setValue(String value)
{
  m_value = value;
}

public int getIntValue()
{
  return m_intValue;
}

public void setIntValue(int value)
{
  m_intValue = value;
}

public String getIdentifier()
{
  return m_identifier;
}

public void setIdentifier(String id)
{
  m_identifier = id;
}

public String getOldCaseIdentifier()
{
  return m_oldCaseIdentifier;
}

public void setOldCaseIdentifier(String id)
{
  m_oldCaseIdentifier = id;
}

public String[] getChangedAttributes()
{
  return m_changedAttributes;
}

public void setChangedAttributes(String[] attributes)
{
  m_changedAttributes = attributes;
}

public String[] getChangedAttributeValues()
{
  return m_changedAttributeValues;
}

public void setChangedAttributeValues(String[] attributes)
{
  m_changedAttributeValues = attributes;
}

public int getViewStartChildIndex()
{
  return m_viewStartChildIndex;
}

public void setViewStartChildIndex(int index)
{
  m_viewStartChildIndex = index;
}

public int getViewChildrenNo()
{
  return m_viewChildrenNo;
}

public void setViewChildrenNo(int childno)
{
  m_viewChildrenNo = childno;
}

// ************************************************************
//
// Object overrides
//
// ************************************************************
public String toString()
{
  String s;

  s = "BrowserInstruction: action=" + m_action;
  s += ", message=<" + m_message + ">";
  s += ", value=" + m_value;
  s += ", identifier=" + m_identifier;

  return s;
}

} // class BrowserInstruction
