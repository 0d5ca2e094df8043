/*
 * Package-private holder pairing an id and oldidattr string with a HashMap.
 */
package oracle.xclient.connector;

import java.util.HashMap;

class SwitchData
{
  String id;
	String oldidattr;
  HashMap map = new HashMap();
}
