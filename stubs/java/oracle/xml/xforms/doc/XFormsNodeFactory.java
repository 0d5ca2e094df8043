package oracle.xml.xforms.doc;

import oracle.xml.xforms.XFormsConstants;
import oracle.xml.xforms.doc.action.*;
import oracle.xml.xforms.doc.model.*;
import oracle.xml.xforms.doc.ui.*;

import org.w3c.dom.Element;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) node factory, which
 * XFormsDOMParser uses to make the elements of a form.
 */
public class XFormsNodeFactory
{
  public XFormsNodeFactory()
  {
  }

  /**
   * Makes an element of doc: instance data (data true) an XFormsInstanceItemElement, an
   * element of the XForms namespace the class of its local name, any other an
   * XFormsAbstractElement.
   */
  public Element createElement(XFormsDocument doc, String ns, String localName, String q, boolean data)
  {
    XFormsAbstractElement e = data ? new XFormsInstanceItemElement(q, null, ns)
      : !XFormsConstants.XFORMS_NAMESPACE.equals(ns) ? new XFormsAbstractElement(q, null, ns)
      : switch (localName) {
        case "model" -> new XFormsModelElement(q, null, ns);
        case "instance" -> new XFormsInstanceElement(q, null, ns);
        case "submission" -> new XFormsSubmissionElement(q, null, ns);
        case "bind" -> new XFormsBindElement(q, null, ns);
        case "schema" -> new XFormsSchemaElement(q, null, ns);
        case "input" -> new XFormsUIInputElement(q, null, ns);
        case "secret" -> new XFormsUISecretElement(q, null, ns);
        case "textarea" -> new XFormsUITextareaElement(q, null, ns);
        case "output" -> new XFormsUIOutputElement(q, null, ns);
        case "range" -> new XFormsUIRangeElement(q, null, ns);
        case "upload" -> new XFormsUIUploadElement(q, null, ns);
        case "trigger" -> new XFormsUITriggerElement(q, null, ns);
        case "submit" -> new XFormsUISubmitElement(q, null, ns);
        case "select" -> new XFormsUISelectElement(q, null, ns);
        case "select1" -> new XFormsUISelect1Element(q, null, ns);
        case "item" -> new XFormsUIItemElement(q, null, ns);
        case "itemset" -> new XFormsUIItemsetElement(q, null, ns);
        case "choices" -> new XFormsUIChoicesElement(q, null, ns);
        case "value" -> new XFormsUIValueElement(q, null, ns);
        case "label" -> new XFormsUILabelElement(q, null, ns);
        case "help" -> new XFormsUIHelpElement(q, null, ns);
        case "hint" -> new XFormsUIHintElement(q, null, ns);
        case "alert" -> new XFormsUIAlertElement(q, null, ns);
        case "group" -> new XFormsUIGroupElement(q, null, ns);
        case "switch" -> new XFormsUISwitchElement(q, null, ns);
        case "case" -> new XFormsUICaseElement(q, null, ns);
        case "repeat" -> new XFormsUIRepeatElement(q, null, ns);
        case "load" -> new XFormsActionLoadElement(q, null, ns);
        case "send" -> new XFormsActionSendElement(q, null, ns);
        case "setvalue" -> new XFormsActionSetvalueElement(q, null, ns);
        case "insert" -> new XFormsActionInsertElement(q, null, ns);
        case "delete" -> new XFormsActionDeleteElement(q, null, ns);
        case "toggle" -> new XFormsActionToggleElement(q, null, ns);
        case "message" -> new XFormsActionMessageElement(q, null, ns);
        default -> new XFormsAbstractElement(q, null, ns);
      };
    doc.adoptNode(e);
    return e;
  }
}
