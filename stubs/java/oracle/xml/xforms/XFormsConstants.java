package oracle.xml.xforms;

/**
 * Stand-in for the constants of Oracle's XForms processor (oracle.xml.xforms, which cannot
 * be had): event names, message levels and submission attributes of XForms.
 */
public interface XFormsConstants
{
  /** The XForms namespace of the forms (XForms Candidate Recommendation). */
  String XFORMS_NAMESPACE = "http://www.w3.org/2002/xforms/cr";

  /** Joins a value element's unique id and its repeat indices (ids are numbers). */
  String REPEAT_INDEX_DELIMITER = "a";

  String XFORMS_NEXT = "xforms-next";
  String XFORMS_PREVIOUS = "xforms-previous";
  String HELP = "xforms-help";
  String HINT = "xforms-hint";
  String XFORMS_DOM_FOCUS_IN = "DOMFocusIn";
  String XFORMS_DOM_FOCUS_OUT = "DOMFocusOut";

  String MESSAGE_LEVEL_EPHEMERAL = "ephemeral";
  String MESSAGE_LEVEL_MODAL = "modal";
  String MESSAGE_LEVEL_MODELESS = "modeless";

  String ACTION = "action";
  String METHOD = "method";
  String METHOD_GET = "get";
  String METHOD_POST = "post";
  String METHOD_FORM_DATA_POST = "form-data-post";
  String METHOD_PUT = "put";
}
