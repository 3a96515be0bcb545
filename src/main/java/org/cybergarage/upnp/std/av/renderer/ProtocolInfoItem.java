/*
 * Holds the four colon-separated fields of one protocolInfo entry as plain strings, and tests two
 * entries for exact equality field by field.
 */
package org.cybergarage.upnp.std.av.renderer;

public class ProtocolInfoItem {
	private String mProtocol;
	private String mNetwork;
	private String mContentFormat;
	private String mAdditionalInfo;

	/**
	 * Every field starts as an empty string rather than null, so compareTo on a default item does
	 * not throw.
	 */
	public ProtocolInfoItem() {
		setProtocol("");
		setNetwork("");
		setContentFormat("");
		setAdditionalInfo("");
	}
	
	public ProtocolInfoItem(String protocol, String network, String contentFormat, String additionalInfo) {
		setProtocol(protocol);
		setNetwork(network);
		setContentFormat(contentFormat);
		setAdditionalInfo(additionalInfo);
	}

	public String getProtocol() {
		return mProtocol;
	}

	public void setProtocol(String protocol) {
		mProtocol = protocol;
	}
	
	public String getNetwork() {
		return mNetwork;
	}

	public void setNetwork(String network) {
		mNetwork = network;
	}

	public String getContentFormat() {
		return mContentFormat;
	}

	public void setContentFormat(String contentFormat) {
		mContentFormat = contentFormat;
	}

	public String getAdditionalInfo() {
		return mAdditionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		mAdditionalInfo = additionalInfo;
	}

	/**
	 * This is an equality test, not an ordering: it returns 0 only when all four fields match
	 * exactly, and -1 otherwise, never a positive value. A null field on either side throws
	 * NullPointerException.
	 */
	public int compareTo(ProtocolInfoItem item) {
		if ((mProtocol.compareTo(item.getProtocol()) == 0) &&
			(mNetwork.compareTo(item.getNetwork()) == 0) &&
			(mContentFormat.compareTo(item.getContentFormat()) == 0) &&
			(mAdditionalInfo.compareTo(item.getAdditionalInfo()) == 0))
			return 0;

		return -1;
	}
}
