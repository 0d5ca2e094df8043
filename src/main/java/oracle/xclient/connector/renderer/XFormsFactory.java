/*
 * Picks an XForms control renderer by the node's local name. The constructor creates one renderer
 * instance per kind and lines them up with a table of names, matched by index. getRenderer
 * lowercases the node's local name, scans that table, and returns the renderer at the matching
 * position, or null. These instances are reused for every node the factory serves.
 */
package oracle.xclient.connector.renderer;

import oracle.xclient.connector.renderer.xforms.Button;
import oracle.xclient.connector.renderer.xforms.Case;
import oracle.xclient.connector.renderer.xforms.Choices;
import oracle.xclient.connector.renderer.xforms.Group;
import oracle.xclient.connector.renderer.xforms.HelpHintAlert;
import oracle.xclient.connector.renderer.xforms.Input;
import oracle.xclient.connector.renderer.xforms.Item;
import oracle.xclient.connector.renderer.xforms.Itemset;
import oracle.xclient.connector.renderer.xforms.Label;
import oracle.xclient.connector.renderer.xforms.Output;
import oracle.xclient.connector.renderer.xforms.Range;
import oracle.xclient.connector.renderer.xforms.Repeat;
import oracle.xclient.connector.renderer.xforms.Secret;
import oracle.xclient.connector.renderer.xforms.Select;
import oracle.xclient.connector.renderer.xforms.Select1;
import oracle.xclient.connector.renderer.xforms.Submit;
import oracle.xclient.connector.renderer.xforms.Switch;
import oracle.xclient.connector.renderer.xforms.Textarea;
import oracle.xclient.connector.renderer.xforms.Trigger;
import oracle.xclient.connector.renderer.xforms.Upload;

import org.w3c.dom.Node;

public class XFormsFactory implements JNIRendererFactory 
{
	public static final String URI = "http://www.w3.org/2002/xforms/cr";

	private JNIRenderer html;
	private JNIRenderer button;
	private JNIRenderer caser;
	private JNIRenderer choices;
	private JNIRenderer group;
	private JNIRenderer input;
	private JNIRenderer item;
	private JNIRenderer itemset;
	private JNIRenderer label;
	private JNIRenderer output;
	private JNIRenderer range;
	private JNIRenderer repeat;
	private JNIRenderer secret;
	private JNIRenderer select;
	private JNIRenderer select1;
	private JNIRenderer submit;
	private JNIRenderer switchr;
	private JNIRenderer textarea;
	private JNIRenderer trigger;
	private JNIRenderer upload;
	private JNIRenderer helphintalert;
	private String[] renderernames;
	/**
	 * renderernames and elems are parallel arrays: the name at position i selects the renderer at
	 * the same position.
	 */
	private JNIRenderer elems[];

	public XFormsFactory()
	{
		super();
		
		html       = new HTMLRenderer();
		button     = new Button();
		caser      = new Case();
		choices    = new Choices();
		group      = new Group();
		input      = new Input();
		item       = new Item();
		itemset    = new Itemset();
		label      = new Label();
		output     = new Output();
		range      = new Range();
		repeat     = new Repeat();
		secret     = new Secret();
		select     = new Select();
		select1    = new Select1();
		submit     = new Submit();
		switchr    = new Switch();
		textarea   = new Textarea();
		trigger    = new Trigger();
		upload     = new Upload();
		helphintalert = new HelpHintAlert();

		// The order here must match the elems assignments below. A new control needs a name and a
		// renderer added at the same index, or lookups return the wrong renderer.
		renderernames = new String[]{
		 		 "html",
				 "button",
				 "case",
				 "group",
	 			 "input",
				 "item",
				 "itemset",
				 "label",
				 "output",
				 "range",
				 "repeat",
				 "secret",
				 "select",
				 "select1",
				 "submit",
				 "switch",
				 "textarea",
				 "trigger",
				 "upload",
		 		 "choices",
				 "help",
				 "hint",
				 "alert" 
		};

		// Sized from the name table, so there are 23 slots, all filled below.
		elems = new JNIRenderer[renderernames.length];
		
		elems[0] = html;
		elems[1] = button;
		elems[2] = caser;
		elems[3] = group;
		elems[4] = input;
		elems[5] = item;
		elems[6] = itemset;
		elems[7] = label;
		elems[8] = output;
		elems[9] = range;
		elems[10] = repeat;
		elems[11] = secret;
		elems[12] = select;
		elems[13] = select1;
		elems[14] = submit;
		elems[15] = switchr;
		elems[16] = textarea;
		elems[17] = trigger;
		elems[18] = upload;
		elems[19] = choices;
		// help, hint and alert all share the one HelpHintAlert instance.
		elems[20] = helphintalert;
		elems[21] = helphintalert;
		elems[22] = helphintalert;
		
	}
	
	/**
	 * Expects a node with a non-null local name. The namespace is not checked, so any node whose
	 * local name matches is handled.
	 */
	public JNIRenderer getRenderer(Node n)
	{
		int index = -1;
		
		String nodename = n.getLocalName();
		for(int i=0; i<elems.length; i++) {
			// Matching ignores case in the source name only. For example, "Select1" lowers to
			// "select1", which matches index 13 and returns the select1 renderer.
			if(renderernames[i].equals(nodename.toLowerCase())) {
				index = i;
				break;
			}
		}
		
		// An unknown name such as "model" matches no entry, leaves index at -1, and returns null.
		if(index == -1) {
			return null;
		} else {
	       	return elems[index];
		}
	}
}
