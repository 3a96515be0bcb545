/*
 * Holds one playback request: player type, work mode, source identifiers, an item list with a
 * selected index, raw metadata and derived MediaDetails. It also decides whether that request can
 * be played. isPlaybackContextReady is not a pure check: depending on work mode, it loads
 * MediaDetails and sets the player type from the renderer's current URI, from the DIDL-Lite
 * metadata or from the selected list item. It then rejects the context when no player type
 * results. switchFrom copies another context's values into this instance, so the instance can be
 * kept while its contents change.
 */
package com.huawei.android.dlna.player.localplayermanager;

import android.util.Log;

import com.huawei.android.dlna.util.ListItemInfo;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.std.av.renderer.AVTransport;
import org.cybergarage.upnp.std.av.renderer.AVTransportInfo;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.object.DIDLLiteNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;

public class PlaybackContext {
    private static final String TAG = "PlaybackContext";

    // player type: 0 = unknown, 1 = video, 2 = audio, 3 = image
    private int mPlayerType;
    /**
     * Only 1 and 2 pass the readiness check. Mode 1 reads the item list and selected index; mode 2
     * reads the metadata or the renderer's current URI.
     */
    private int mWorkMode;
    private String mDmsUdn;
    private String mDmcIpAddr;
    /**
     * Never reassigned: setItemNodeList replaces its contents, so getItemNodeList keeps returning
     * the same list object.
     */
    private List<ListItemInfo> mItemNodeList = new ArrayList<ListItemInfo>();
    /**
     * -1 means nothing is selected; readiness in work mode 1 needs 0 <= index < list size.
     */
    private int mIndexSelected;
    private String mMetaData;
    /**
     * Never reassigned either: setMediaDetails copies into it through copyFrom, so a reference
     * taken from getMediaDetails sees later loads.
     */
    private MediaDetails mMediaDetails = new MediaDetails();

    /**
     * These defaults leave the context not ready, since work mode 0 and player type 0 each fail
     * isPlaybackContextReady.
     */
    public PlaybackContext() {
        setPlayerType( 0 );
        setWorkMode( 0 );
        setDmcIpAddr("");
        setDmsUdn("");
        setIndexSelected( -1 );
        setItemNodeList( null );
        setMetaData( "" );
        setMediaDetails( null );
    }

    /**
     * A null argument leaves every field unchanged. The item list and details go into this
     * object's own containers, while the strings are shared references.
     */
    public void switchFrom(PlaybackContext toPlay) {

        if ( toPlay != null ) {
            setPlayerType(toPlay.getPlayerType());
            setWorkMode(toPlay.getWorkMode());
            setDmcIpAddr(toPlay.getDmcIpAddr());
            setDmsUdn(toPlay.getDmsUdn());
            setIndexSelected(toPlay.getIndexSelected());
            setItemNodeList(toPlay.getItemNodeList());
            setMetaData(toPlay.getMetaData());
            setMediaDetails(toPlay.getMediaDetails());
        }
    }

    public void setPlayerType( int playerType ) {
        mPlayerType = playerType;
    }

    public int getPlayerType() {
        return mPlayerType;
    }


    public void setWorkMode( int workMode ) {
        mWorkMode = workMode;
    }

    public int getWorkMode() {
        return mWorkMode;
    }

    public void setDmsUdn( String dmsUdn ) {
        mDmsUdn = dmsUdn;
    }

    public String getDmsUdn() {
        return mDmsUdn;
    }

    public void setDmcIpAddr( String ipAddr ) {
        mDmcIpAddr = ipAddr;
    }

    public String getDmcIpAddr() {
        return mDmcIpAddr;
    }


    /**
     * Both branches first empty the owned list. A non-null argument's entries are then appended,
     * so later edits to that argument list do not show here.
     */
    public void setItemNodeList( List<ListItemInfo> itemNodeList ) {
        if ( itemNodeList == null ) {
            mItemNodeList.clear();
        } else {
            mItemNodeList.clear();
            mItemNodeList.addAll( itemNodeList );
        }
    }

    public List<ListItemInfo> getItemNodeList() {
        return mItemNodeList;
    }

    public void setIndexSelected( int index ) {
        mIndexSelected = index;
    }

    public int getIndexSelected() {
        return mIndexSelected;
    }

    public void setMetaData( String metaData ) {
        mMetaData = metaData;
    }

    public String getMetaData() {
        return mMetaData;
    }

    public void setMediaDetails( MediaDetails mediaDetails ) {
        mMediaDetails.copyFrom(mediaDetails);
    }

    public MediaDetails getMediaDetails() {
        return mMediaDetails;
    }

    /**
     * Used in work mode 2 when no metadata is stored. It reads the renderer's current AVTransport
     * URI and MIME type, both of which must be non-empty. The title is the text after the last
     * '/': "/media/clip.mp4" gives "clip.mp4", and a URI without '/' is used whole. The result is
     * true even when the MIME prefix is unrecognized and the type is 0; the final type check in
     * isPlaybackContextReady then rejects it.
     */
    private boolean getMediaDetailsFromCurrUri() {
        boolean result = false;
        AVTransport avtService = MediaRenderer.getInstance().getAVTransport();
        AVTransportInfo avtInfo = avtService.getCurrentAvTransInfo();
        if ( avtInfo != null ) {
            String uri = avtInfo.getURI();
            if ( uri != null && uri.length() != 0 ) {
                String mimeType = avtInfo.getUrlMimeType();
                if ( mimeType != null && mimeType.length() != 0 ) {
                    setMediaDetails( null );
                    MediaDetails detail = getMediaDetails();
                    detail.setURI( uri );
                    detail.setMimeType( mimeType );
                    int startIdx = uri.lastIndexOf( "/" );
                    String title = null;
                    if ( startIdx != -1 ) {
                        title = uri.substring( startIdx + 1 );
                    } else {
                        title = uri;
                    }
                    detail.setTitle( title );
                    detail.setNodeId( "unknown" );

                    if ( mimeType.startsWith( "image/" ) ) {
                        setPlayerType( 3 );
                    } else if ( mimeType.startsWith( "video/" ) ) {
                        setPlayerType( 1 );
                    } else if ( mimeType.startsWith( "audio/" ) || mimeType.startsWith( "application/" ) ) {
                        setPlayerType( 2 );
                    } else {
                        setPlayerType( 0 );
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Parses the stored metadata as DIDL-Lite and hands its item element to
     * getMediaDetailsFromItemNode. A parse error is only logged, and an ItemNode that was never
     * set is passed on instead.
     */
    private boolean getMediaDetailsFromMetaData() {
        Parser xmlParser = UPnP.getXMLParser();
        Node node = null;
        try {
            node = xmlParser.parse( mMetaData );
        } catch ( Exception e ) {
            Log.i(TAG, "processSetAVTransportURIAction Exception" + e);
        }

        ItemNode itemNode = new ItemNode();
        if ( node != null && DIDLLiteNode.isDIDLNode(node) == true ) {
            Node temp_ItemNode = node.getNode( "item" );
            if ( temp_ItemNode != null && ItemNode.isItemNode(temp_ItemNode) == true ) {
                itemNode.set( temp_ItemNode );
            }
        }
        return getMediaDetailsFromItemNode( itemNode );
    }

    /**
     * Delegates to getMediaDetailsFromItemNode with the selected entry's ItemNode, so the player
     * type comes from that one item.
     */
    private boolean getMediaDetailsFromCurrentItemNode() {
        // Assumes the selected index is inside the list and not negative; the readiness check
        // guards both bounds and an empty list.
        ItemNode itemNode = (getItemNodeList().get( getIndexSelected() )).getItemNode();
        return getMediaDetailsFromItemNode( itemNode );
    }

    /**
     * Fills the shared details from the item's top-quality resource: the content format becomes
     * the MIME type and the URL becomes the URI, along with title, id, date, artist, album and
     * album art. A missing resource or URL takes the false path, which calls
     * setMediaDetails(null).
     */
    private boolean setMediaDetailsFromItemNode(ItemNode itemNode) {

        ResourceNode resNode = itemNode.getTopQualityResourceNode();

        if ( resNode != null ) {
            String url = resNode.getURL();
            String fileformat = resNode.getContentFormat();

            if ( url != null ) {
                MediaDetails mediaDetails = getMediaDetails();

                mediaDetails.setMimeType( fileformat );
                mediaDetails.setURI( url );
                mediaDetails.setTitle( itemNode.getTitle() );

                mediaDetails.setNodeId( itemNode.getID() );
                mediaDetails.setDate( itemNode.getDate() );
                mediaDetails.setArtist( itemNode.getArtist() );
                mediaDetails.setAlbum( itemNode.getAlbum() );
                mediaDetails.setAlbumUri( itemNode.getAlbumArtURI());
                return true;
            }
        }

        Log.i( TAG," have no resource node,so can't play this mediatype " );
        setMediaDetails( null );
        return false;
    }

    /**
     * Picks the player type from the item's class, checked in the order audio (2), video (1),
     * image (3). The type is set only when the resource details were filled; otherwise it becomes
     * 0 and the method returns false. For example, an audio item without a resource URL gives type
     * 0 and false.
     */
    private boolean getMediaDetailsFromItemNode(ItemNode itemNode) {

        boolean result = false;
        if ( itemNode == null ) {
            setMediaDetails( null );
        } else if ( itemNode.isAudioClass() ) {
            if ( setMediaDetailsFromItemNode( itemNode ) ) {
                setPlayerType( 2 );
                result = true;
            } else {
                setPlayerType( 0 );
            }
        } else if ( itemNode.isVideoClass() ) {
            if ( setMediaDetailsFromItemNode( itemNode ) ) {
                setPlayerType( 1 );
                result = true;
            } else {
                setPlayerType( 0 );
            }
        } else if ( itemNode.isImageClass() ) {
            if ( setMediaDetailsFromItemNode( itemNode) ) {
                setPlayerType( 3 );
                result = true;
            } else {
                setPlayerType( 0 );
            }
        } else {
            setPlayerType( 0 );
        }

        return result;
    }

    /**
     * Runs in order: address check, then mode-specific detail loading, then the player type gate.
     * Loading runs even after an earlier check has failed, so getMediaDetails and getPlayerType
     * always reflect the latest call.
     */
    public boolean isPlaybackContextReady() {
        boolean result = true;
        if ( getDmcIpAddr().equals("") ) {
            result = false;
        }

        if ( getWorkMode() == 2 ) {

            if ( getMetaData().equals("")) {
                // With empty metadata, the URI lookup must also succeed; a failed address check
                // stays false, and the player type test below still applies.
                result = getMediaDetailsFromCurrUri() && result;

            } else {
                if ( getMediaDetailsFromMetaData() == false ) {
                    result = false;
                }
            }

        } else if ( getWorkMode() == 1 ) {

            // An empty DMS UDN fails readiness but does not stop the selected item's details from
            // being loaded below.
            if ( getDmsUdn().equals("") ) {
                result = false;
            }

            if ( getItemNodeList() == null || getItemNodeList().size() <= 0
                 || getIndexSelected() < 0 || getIndexSelected() >= getItemNodeList().size() ) {
                result = false;
            } else {
                if ( getMediaDetailsFromCurrentItemNode() == false ) {
                    result = false;
                }
            }

        } else {
            result = false;
        }

        // Final gate: any path that left type 0, including an unknown MIME prefix or item class,
        // fails here even if every earlier check passed.
        if ( getPlayerType() == 0 ) {
            result = false;
        }

        return result;
    }


    /**
     * Debug text; the item list and details appear through their own toString output.
     */
    public String toPrint() {
        return "\n"
               + "PlayerType=" + getPlayerType()
               + "\nWork Mode=" + getWorkMode()
               + "\nDms Udn=" + getDmsUdn()
               + "\nDmc IPAddr=" + getDmcIpAddr()
               + "\nItemNodeList =" + getItemNodeList()
               + "\nMetaData=" + getMetaData()
               + "\nMediaDetails=" + getMediaDetails();
    }
}
