package oracle.xml.xforms.view;

import java.util.Vector;

import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsDocument;
import oracle.xml.xforms.doc.XFormsMessage;
import oracle.xml.xforms.doc.ui.XFormsUIRepeatElement;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) change walker: walk() replays
 * the changes the document recorded since recordUIChanges() to the callbacks, in order.
 * A vector gives the 0-based rows of the enclosing repeats (null outside repeats).
 */
public abstract class ChangeWalker
{
  private final XFormsDocument doc;

  public ChangeWalker(XFormsDocument doc)
  {
    this.doc = doc;
  }

  public void walk()
  {
    for (Object o : doc.getRecordedChanges()) {
      Object[] c = (Object[])o;
      switch ((String)c[0]) {
        case "value": valueChange((XFormsAbstractElement)c[1], c[2], (Vector)c[3]); break;
        case "relevant": relevantChange((XFormsAbstractElement)c[1], (Boolean)c[2], (Vector)c[3]); break;
        case "readonly": readOnlyChange((XFormsAbstractElement)c[1], (Boolean)c[2], (Vector)c[3]); break;
        case "switch": switchCaseChange((XFormsAbstractElement)c[1], (String)c[2]); break;
        case "insert": insert((XFormsUIRepeatElement)c[1], (Vector)c[2], (Integer)c[3], (String)c[4]); break;
        case "delete": delete((XFormsUIRepeatElement)c[1], (Vector)c[2], (Integer)c[3]); break;
        case "message": messageChange((XFormsMessage)c[1]); break;
        default: refresh();
      }
    }
  }

  public abstract void focusChange(XFormsAbstractElement element);

  public abstract void messageChange(XFormsMessage message);

  public abstract void valueChange(XFormsAbstractElement element, Object value, Vector rows);

  public abstract void requiredChange(XFormsAbstractElement element, boolean required, Vector rows);

  public abstract void validityChange(XFormsAbstractElement element, boolean valid, Vector rows);

  public abstract void readOnlyChange(XFormsAbstractElement element, boolean readOnly, Vector rows);

  public abstract void relevantChange(XFormsAbstractElement element, boolean relevant, Vector rows);

  /** The UI is to be rendered anew (a change no repeat shows). */
  public abstract void refresh();

  /** The switch now shows the case with the id attribute caseId. */
  public abstract void switchCaseChange(XFormsAbstractElement uiSwitch, String caseId);

  public abstract void changeStartIndex(XFormsUIRepeatElement repeat, Vector rows, int index);

  public abstract void changeCurrentIndex(XFormsUIRepeatElement repeat, Vector rows, int index);

  /** Row index (0-based) of the repeat (in the rows of the enclosing repeats) was deleted. */
  public abstract void delete(XFormsUIRepeatElement repeat, Vector rows, int index);

  /** A row was inserted at index (0-based); position is "before" or "after". */
  public abstract void insert(XFormsUIRepeatElement repeat, Vector rows, int index, String position);
}
