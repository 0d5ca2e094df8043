/*
 * Shared constants for the renderers. They cover four groups: property keys for
 * JNIRenderingContext, one-character codes for control types and actions, bit flags for DOM events
 * with masks built from them, and names for attributes and vectors.
 */
package oracle.xclient.connector.renderer;

public class JNIConstants 
{
	// Context Property Names
	public static final String PARENT = "Parent";
	public static final String XMLDOCUMENT = "XMLDocument";
	public static final String LABELMAP = "Labelmap";
	public static final String ITEMLABEL = "Itemlabel";
	
	// Node types
	public static final char INPUT = '0';
	public static final char SECRET = '1';
	public static final char TEXTAREA = '2';
	public static final char OUTPUT = '3';
	public static final char SELECT1 = '4';
	public static final char SELECT = '5';
	public static final char TRIGGER = '6';
	public static final char SUBMIT = '7';
	public static final char UPLOAD = '8';
	public static final char RANGE = '9';
	public static final char CASE = 'A';
	public static final char REPEAT = 'B';
	public static final char REPEATCHILD ='C';
	public static final char CHOICES = 'D';
	public static final char GROUP = 'E';
	public static final char ITEM = 'F';
	public static final char LABEL = 'G';
	public static final char HELP = 'J';
	public static final char HINT = 'K';
	public static final char ALERT = 'L';
	
	/**
	 * Each event flag is a single bit, so a set of events is an int made by OR-ing flags and
	 * tested with a bitwise AND.
	 */
	public static final int DOM_NEXT = 0x0001;
	public static final int DOM_PREV = 0x0002;
	public static final int DOM_HELP = 0x0004;
	public static final int DOM_HINT = 0x0008;
	public static final int DOM_ACTIVATE = 0x0010;
	public static final int DOM_VALUE_CHANGING = 0x0020;
	public static final int DOM_VALUE_CHANGED  = 0x0040;
	public static final int DOM_FOCUS = 0x0080;
	public static final int DOM_BLUR = 0x0100;
	public static final int DOM_SELECT = 0x0200;
	public static final int DOM_DESELECT = 0x0400;
	public static final int DOM_FIRST = 0x0800;
	public static final int DOM_LAST = 0x1000;
	public static final int DOM_OK = 0x2000;
	public static final int DOM_CANCEL = 0x4000;
	/**
	 * 0x1FDF sets bits 0x0001 to 0x1000 except 0x0020, so it has every event from DOM_NEXT to
	 * DOM_LAST except DOM_VALUE_CHANGING, and leaves out DOM_OK and DOM_CANCEL.
	 */
	public static final int ALL_EVENTS = 0x1FDF;
	/**
	 * 0x01C0 = VALUE_CHANGED 0x0040 | FOCUS 0x0080 | BLUR 0x0100.
	 */
	public static final int BASE_EVENTS = 0x01C0;
	/**
	 * 0x0190 = ACTIVATE 0x0010 | FOCUS 0x0080 | BLUR 0x0100.
	 */
	public static final int ACTIVATE_EVENTS = 0x0190;
	/**
	 * 0x07C0 is BASE_EVENTS plus SELECT 0x0200 and DESELECT 0x0400.
	 */
	public static final int SELECT_BASE_EVENTS = 0x07C0;
	/**
	 * 0x1803 = NEXT 0x0001 | PREV 0x0002 | FIRST 0x0800 | LAST 0x1000.
	 */
	public static final int REPEAT_EVENTS = 0x1803;

	// Actions

	public static final char ACT_UNSET = ' ';
	public static final char ACT_DISPLAY = '0';
	public static final char ACT_HIDE = '1';
	public static final char ACT_REPLACE = '2';
	public static final char ACT_INSERT = '3';
	public static final char ACT_DELETE = '4';
	public static final char ACT_FOCUS = '5';
	public static final char ACT_ATTR_CHANGE = '6';
	public static final char ACT_VALUE_CHANGE = 'A';
	public static final char ACT_MOD_MSG = '7';
	public static final char ACT_MODLESS_MSG = '8';
	public static final char ACT_EPH_MSG = '9';
	public static final char ACT_NAVIGATE = 'B';
	public static final char ACT_VIEW_CHILDLIST = 'C';
	public static final char ACT_DOCRENDER = 'D';
	public static final char ACT_HELP_MSG = 'E';
	// Attributes
	public static final String ATTR_READONLY = "readonly";
	public static final String ATTR_INPUTMODE = "inputmode";
	public static final String ATTR_NAV_INDEX = "navindex";
	public static final String ATTR_ACCESSKEY = "accesskey";
	public static final String ATTR_APPEARANCE = "appearance";
	public static final String ATTR_CLASS = "class";
	public static final String ATTR_ITEM_SELECTED = "selected";

	/**
	 * REPEAT_INT_VECTOR and ITEM_INT_VECTOR hold the same string, so as map keys they refer to the
	 * same entry.
	 */
	public static final String REPEAT_INT_VECTOR = "repeatvector";
	public static final String ITEM_INT_VECTOR = "repeatvector";
	public static final String SELECT_CHILD_VECTOR = "selectchildren";

	public static final String SELECTED_VALUE = "selectedvalue";
	public static final String SELECTED_VALUES = "selectedvalues";
	public static final String REPEAT_NODES = "repeatnodes";
	public static final String SWITCH_STATE = "switchstate";

	public static final String REPEAT_INDEX = "repeatindex";
	public static final String PARENT_REPEAT_INDEX = "parentrepeatindex";

	public static final String SELECT_LOCALNAME = "select";
	public static final String SELECT1_LOCALNAME = "select1";
}
