/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * The answer of a ContentDirectory Search: the DIDL-Lite Result (as a string and parsed) and
 * TotalMatches.
 */
package org.cybergarage.upnp.std.av.controller.server;

import org.cybergarage.upnp.Action;
import org.cybergarage.xml.Node;

public class SearchResult {
    private String mResultStr;
    private Node mResultNode;
    private int mTotalMatches;

    /**
     * Reads the output arguments of a Search action that has been posted.
     */
    public SearchResult(Action action) {
        mResultStr = action.getArgumentValue("Result");
        if (mResultStr == null) {
            mResultStr = "";
        }
        mResultNode = BrowseResult.parse(mResultStr);
        mTotalMatches = action.getArgumentIntegerValue("TotalMatches");
    }

    public Node getResultNode() {
        return mResultNode;
    }

    public String getResultStr() {
        return mResultStr;
    }

    public int getTotalMatches() {
        return mTotalMatches;
    }
}
