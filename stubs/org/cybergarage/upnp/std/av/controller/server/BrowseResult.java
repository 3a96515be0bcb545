/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * The answer of a ContentDirectory Browse: the DIDL-Lite Result (as a string and parsed, with its
 * <container>/<item> children), NumberReturned and TotalMatches.
 */
package org.cybergarage.upnp.std.av.controller.server;

import java.util.ArrayList;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;

public class BrowseResult {
    private String mResultStr;
    private int mNumberReturned;
    private int mTotalMatches;
    private ArrayList<Node> mContentNodes = new ArrayList<Node>();

    /**
     * Wraps an already parsed DIDL-Lite root; its content children count as returned and matched.
     */
    public BrowseResult(Node resultNode) {
        mResultStr = (resultNode == null) ? "" : resultNode.toString();
        setContentNodes(resultNode);
        mNumberReturned = mContentNodes.size();
        mTotalMatches = mContentNodes.size();
    }

    /**
     * Reads the output arguments of a Browse (or Search) action that has been posted.
     */
    public BrowseResult(Action action) {
        mResultStr = action.getArgumentValue("Result");
        if (mResultStr == null) {
            mResultStr = "";
        }
        setContentNodes(parse(mResultStr));
        mNumberReturned = action.getArgumentIntegerValue("NumberReturned");
        mTotalMatches = action.getArgumentIntegerValue("TotalMatches");
    }

    static Node parse(String didl) {
        try {
            return UPnP.getXMLParser().parse(didl);
        } catch (Exception e) {
            return null;
        }
    }

    private void setContentNodes(Node resultNode) {
        if (resultNode == null) {
            return;
        }
        for (int i = 0; i < resultNode.getNNodes(); i++) {
            Node node = resultNode.getNode(i);
            if ("container".equals(node.getName()) || "item".equals(node.getName())) {
                mContentNodes.add(node);
            }
        }
    }

    public int getNContentNodes() {
        return mContentNodes.size();
    }

    public Node getContentNode(int n) {
        return mContentNodes.get(n);
    }

    public String getResultStr() {
        return mResultStr;
    }

    public int getNumberReturned() {
        return mNumberReturned;
    }

    public int getTotalMatches() {
        return mTotalMatches;
    }
}
