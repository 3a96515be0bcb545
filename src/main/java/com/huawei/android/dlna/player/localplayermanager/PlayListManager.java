/*
 * Builds playlist views from the LocalPlayerManager's playing context, selecting items by media
 * type (1 video, 2 audio, 3 image). In work mode 1 the methods read the context's item list and
 * filter it by each entry's ItemNode class or its active flag. In work mode 2 there is no list, so
 * a single entry is built from the context's MediaDetails and its DIDL-Lite metadata. Next and
 * previous lookups work only in mode 1. Each call reads the context afresh, so results follow
 * whatever it holds at that moment.
 */
package com.huawei.android.dlna.player.localplayermanager;

import android.util.Log;

import com.huawei.android.dlna.util.ListItemInfo;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.std.av.server.object.DIDLLiteNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;

public class PlayListManager {
    private static final String TAG = "PlayListManager";

    /**
     * Its mPlayingContext field is read by every lookup here; nothing in this class writes to it.
     */
    private LocalPlayerManager mPmr;

    /**
     * Reused result buffer. getPlayList clears it, refills it and returns this same object, so a
     * list a caller kept from an earlier call changes on the next call.
     */
    private List<ListItemInfo> mCurrentPlayList = new ArrayList<ListItemInfo>();

    public PlayListManager(LocalPlayerManager lpmr) {
        mPmr = lpmr;
    }


    // mediaType: 1 = video, 2 = audio, 3 = image
    public List<ListItemInfo> getPlayList( int mediaType ) {
        // Cleared before any mode check, so a call that ends by returning null still leaves the
        // buffer empty.
        mCurrentPlayList.clear();

        // Work mode 1 keeps, in list order, each non-null entry whose ItemNode class matches
        // mediaType; any other mediaType value gives an empty list, not null.
        if ( mPmr.mPlayingContext.getWorkMode() == 1 ) {
            List<ListItemInfo> list = mPmr.mPlayingContext.getItemNodeList();
                int size = list.size();
                for ( int i = 0; i < size; i++ ) {
                    if ( mediaType == 2 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isAudioClass() ) {
                            mCurrentPlayList.add( list.get( i ) );
                        }
                    } else if ( mediaType == 1 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isVideoClass() ) {
                            mCurrentPlayList.add( list.get( i ) );
                        }

                    } else if ( mediaType == 3 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isImageClass() ) {
                            mCurrentPlayList.add( list.get( i ) );
                        }
                    }
                }
         } else if ( mPmr.mPlayingContext.getWorkMode() == 2 ) {

             // Work mode 2 holds one media item, so asking for a type other than the context's
             // player type returns null; for example, asking for audio (2) while the type is 1
             // gives null.
             if ( mPmr.mPlayingContext.getPlayerType() != mediaType )
                 return null;

             MediaDetails mds = mPmr.mPlayingContext.getMediaDetails();
             if ( mds != null ) {
                 ListItemInfo temp = new ListItemInfo();
                 temp.setActiveFlag( true );
                 temp.setDMSUDNSource( mPmr.mPlayingContext.getDmsUdn() );
                 temp.setIconBitmap( null );
                 temp.setIconUri( mds.getAlbumUri() );
                 temp.setItemMediaType( mds.getMimeType() );
                 temp.setItemName( mds.getTitle() );

                 Parser xmlParser = UPnP.getXMLParser();
                 Node node = null;
                 try {
                     // A parse failure is only logged. The entry is still added below, just with
                     // an ItemNode that was never set.
                     node = xmlParser.parse( mPmr.mPlayingContext.getMetaData() );
                 } catch ( Exception e ) {
                     Log.i( TAG, "processSetAVTransportURIAction Exception"+e );
                 }

                 ItemNode itemNode = new ItemNode();
                 // Only an item child of a DIDL-Lite root is copied in; any other document shape
                 // leaves the ItemNode unset.
                 if ( node != null && DIDLLiteNode.isDIDLNode(node) == true ) {
                     Node temp_ItemNode = node.getNode( "item" );
                     if ( temp_ItemNode != null && ItemNode.isItemNode(temp_ItemNode) == true ) {
                         itemNode.set( temp_ItemNode );
                     }
                 }
                 temp.setItemNode( itemNode );
                 mCurrentPlayList.add( temp );
             } else {
                 return null;
             }

         } else {
             // Any other work mode, such as the context's default 0, returns null.
             return null;
         }
        return mCurrentPlayList;
    }

    /**
     * In work mode 1 this returns the first non-null active entry in list order, whatever its
     * media class, provided mediaType is 1, 2 or 3. In work mode 2 it returns a fresh entry built
     * as in getPlayList, without touching the shared buffer. Every other case returns null.
     */
    public ListItemInfo getCurrentPlayingItem( int mediaType ) {

        if ( mPmr.mPlayingContext.getWorkMode() == 1 ) {
                List<ListItemInfo> list = mPmr.mPlayingContext.getItemNodeList();
                int size = list.size();
                for ( int i = 0; i < size; i++ ) {
                    if ( mediaType == 2 ) {
                        if ( list.get( i ) != null && list.get( i ).getActiveFlag() ) {
                            return list.get( i );
                        }
                    } else if ( mediaType == 1 ) {
                        if ( list.get( i ) != null && list.get( i ).getActiveFlag() ) {
                            return list.get( i );
                        }
                    } else if ( mediaType == 3 ) {
                        if ( list.get( i ) != null && list.get( i ).getActiveFlag() ) {
                            return list.get( i );
                        }
                    }
                }
         } else if ( mPmr.mPlayingContext.getWorkMode() == 2 ) {

             if ( mPmr.mPlayingContext.getPlayerType() != mediaType )
                 return null;

             MediaDetails mds = mPmr.mPlayingContext.getMediaDetails();
             if ( mds != null ) {
                 ListItemInfo temp = new ListItemInfo();
                 temp.setActiveFlag( true );
                 temp.setDMSUDNSource( mPmr.mPlayingContext.getDmsUdn() );
                 temp.setIconBitmap( null );
                 temp.setIconUri( mds.getAlbumUri() );
                 temp.setItemMediaType( mds.getMimeType() );
                 temp.setItemName( mds.getTitle() );

                 Parser xmlParser = UPnP.getXMLParser();
                 Node node = null;
                 try {
                     node = xmlParser.parse( mPmr.mPlayingContext.getMetaData() );
                 } catch ( Exception e ) {
                     Log.i( TAG, "processSetAVTransportURIAction Exception"+e );
                 }

                 ItemNode itemNode = new ItemNode();
                 if ( node != null && DIDLLiteNode.isDIDLNode(node) == true ) {
                     Node temp_ItemNode = node.getNode( "item" );
                     if ( temp_ItemNode != null && ItemNode.isItemNode(temp_ItemNode) == true ) {
                         itemNode.set( temp_ItemNode );
                     }
                 }
                 temp.setItemNode( itemNode );
                 return temp;
             }
         }
        return null;
    }

    /**
     * Finds the entry after the active one. The scan arms at the active index when a later entry
     * exists, then returns the entry that follows the first item, from there on, whose own class
     * matches mediaType. Example with mediaType 2 and list [A video active, B audio, C image]: A
     * arms the scan but is video, B is audio, so C is returned. An active item in the last slot
     * never arms the scan, giving null.
     */
    public ListItemInfo getNextPlayingItem( int mediaType ) {

        if ( mPmr.mPlayingContext.getWorkMode() == 2 )
            return null;

        List<ListItemInfo> list = mPmr.mPlayingContext.getItemNodeList();
            boolean begin = false;
            int size = list.size();
            for ( int i = 0; i < size; i++ ) {
                if ( list.get( i ) != null && list.get( i ).getActiveFlag() && (i + 1) < size ) {
                    begin = true;
                }
                if ( begin && (i + 1) < size ) {
                    if ( mediaType == 2 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isAudioClass() ) {
                            return list.get( i + 1 );
                        }
                    } else if ( mediaType == 1 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isVideoClass() ) {
                            return list.get( i + 1 );
                        }
                    } else if ( mediaType == 3 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isImageClass() ) {
                            return list.get( i + 1 );
                        }
                    }
                }
            }

        return null;
    }

    /**
     * Mirror of getNextPlayingItem, scanning from the end. It arms at the active index when an
     * earlier entry exists, then returns the entry before the first matching item toward the
     * start. Example with mediaType 1 and list [A, B video, C video active]: C arms the scan and
     * is video, so B is returned. An active item at index 0 gives null.
     */
    public ListItemInfo getPrevPlayingItem( int mediaType ) {

        if ( mPmr.mPlayingContext.getWorkMode() == 2 )
            return null;

        List<ListItemInfo> list = mPmr.mPlayingContext.getItemNodeList();
            boolean begin = false;
            int size = list.size();
            // Entries above the active index are seen first and skipped while begin is false; if
            // several entries are flagged active, the highest-indexed one arms the scan.
            for ( int i = size - 1; i >= 0; i-- ) {
                if ( list.get( i ).getActiveFlag() && (i - 1) >= 0) {
                    begin = true;
                }
                if ( begin && (i - 1) >= 0 ) {
                    if ( mediaType == 2 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isAudioClass() ) {
                            return list.get( i - 1 );
                        }
                    } else if ( mediaType == 1 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isVideoClass() ) {
                            return list.get( i - 1 );
                        }
                    } else if ( mediaType == 3 ) {
                        if ( list.get( i ) != null && list.get( i ).getItemNode() != null
                            && list.get( i ).getItemNode().isImageClass() ) {
                            return list.get( i - 1 );
                        }
                    }
                }
            }

        return null;
    }
}
