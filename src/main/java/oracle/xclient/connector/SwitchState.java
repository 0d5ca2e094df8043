/*
 * Keeps, for each switch control, the uniqueid of its visible case, that case's id attribute, and
 * a map from each case's id attribute to its node. addSwitches registers a switch, getCaseID reads
 * the current case, and switchId makes another case current.
 */
package oracle.xclient.connector;

import java.util.HashMap;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xforms.doc.ui.XFormsUISwitchElement;

// Hashmap of switches: key is XFormsUISwitchElement : value is its SwitchData
public class SwitchState
{
	public HashMap switches = new HashMap();
	public void addSwitches (ControllableNode[] nodes, 
								ControllableNode selectedNode, 
								XFormsUISwitchElement control)
	{
		SwitchData data = new SwitchData();
		data.id = selectedNode.uniqueid;
		data.oldidattr = ((XMLElement)selectedNode).getAttribute ("id");
		for(int i=0; i<nodes.length; i++)
		{
			String id = ((XMLElement)nodes[i]).getAttribute ("id");
			data.map.put (id, nodes[i]);
		}    

            // The selected case is also put in the map, so it can be found by id even if nodes
            // does not contain it.
            String id = ((XMLElement)selectedNode).getAttribute ("id");
            data.map.put (id, selectedNode);
            switches.put(control, data);

	}

	public String getCaseID (XFormsUISwitchElement uiSwitchControl)
	{
		return ((SwitchData)switches.get (uiSwitchControl)).id;
	}

	public String switchId (XFormsUISwitchElement uiSwitchControl, String attid)
	{
		SwitchData data = (SwitchData)switches.get (uiSwitchControl);
		String oldident = data.id;
		ControllableNode newn = (ControllableNode)data.map.get (attid);

		// Shows the new case, then hides the old one unless it is the same node, and records the
		// new id attribute for the next switch. The uniqueid that was current before is returned.
		data.id = newn.uniqueid;
                newn.isVisible = true;
		ControllableNode cn = (ControllableNode)data.map.get (data.oldidattr);
                if (cn != newn)
                    cn.isVisible = false;
		data.oldidattr = ((XMLElement)newn).getAttribute ("id");
		return oldident;
	}
}
