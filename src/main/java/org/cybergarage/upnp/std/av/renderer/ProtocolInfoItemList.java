/*
 * A raw Vector of ProtocolInfoItem entries, with a getter that casts the element at an index.
 */
package org.cybergarage.upnp.std.av.renderer;

import java.util.Vector;

public class ProtocolInfoItemList extends Vector {
	public ProtocolInfoItemList() {
	}
	
	public ProtocolInfoItem getProtocolInfoItem(int n) {
		return (ProtocolInfoItem)get(n);
	}
}
