/*
 * Handles a CreateObject request by checking the DIDL-Lite Elements argument and filling an
 * UploadDate with what an upload needs. parseElements parses the XML and takes its first child as
 * the item. It then checks the item's parent, restricted flag, dlnaManaged value, title, date,
 * class and resource protocolInfo. Any failure sets status 712 "Bad metadata" and returns false.
 * The MIME type and DLNA.ORG_PN value select a file suffix from the upload manager and a standard
 * protocolInfo string from the table here. On success the next item ID from the content directory
 * sets the object ID and the import and export URLs.
 */
package org.cybergarage.upnp.std.av.server.action;

import com.huawei.android.dlna.ui.Loading;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class CreateObjectAction extends Action {
	/**
	 * These are the action's argument names: ContainerID and Elements are read as input, and
	 * ObjectID and Result are written by the setters.
	 */
	public static final String CONTAINER_ID = "ContainerID";
	public static final String ELEMENTS = "Elements";
	public static final String OBJECT_ID = "ObjectID";
	public static final String RESULT = "Result";

	/**
	 * setStatus forwards to this Action, so status set while parsing lands on the object given to
	 * the constructor.
	 */
	private Action mAction = null;
	
	public CreateObjectAction(Action action) {
		super(action);
		mAction = action;
	}
	
	public String getContainerID() {
		return getArgumentValue(CONTAINER_ID);
	}
	
	public String getElements() {
		return getArgumentValue(ELEMENTS);
	}
	
	public void setObjectId(String id) {
		setArgumentValue(OBJECT_ID, id);
	}
	
	public void setResult(String result) {
		setArgumentValue(RESULT, result);
	}

	/**
	 * Maps an already normalized UPnP class to the upload folder ID of the photo, video or audio
	 * directory from Loading. Any other class returns null. The exact comparisons work because
	 * parseElements reduces subclasses to one of these three strings before calling here.
	 */
	public String getUploadFloderID(UploadDate node, UploadManager UploadMan) {
		String UpnpClass = node.getUpnpClass();
		String UploadFolderID = null;
		if(UpnpClass.compareTo("object.item.imageItem") == 0) {
			UploadFolderID = Loading.getPhotoDir().getUploadFolderID();
		} else if (UpnpClass.compareTo("object.item.videoItem") == 0) {
			UploadFolderID = Loading.getVideoDir().getUploadFolderID();
		} else if (UpnpClass.compareTo("object.item.audioItem") == 0) {
			UploadFolderID = Loading.getAudioDir().getUploadFolderID();
		} else {
			return null;
		}
		return UploadFolderID;
	}

	/**
	 * Returns true only when every check passes. On false the 712 status is already set, and
	 * mUploadDate may hold fields filled in before the failing check.
	 */
	public boolean parseElements (CreateObjectAction action, UploadDate mUploadDate) {
		// The key includes '=', so its length of 12 places the PN value directly after it at the
		// second index step below.
		String orgPN = "DLNA.ORG_PN=";
		ResourceNode m_ResourceNode =null;
		UploadManager m_UploadMan =null;
		MediaServer m_server = null;
		String ContainerId = action.getContainerID();
		String Elements = action.getElements();
		Node node;
		Node currNode = null;
		ItemNode m_ItemNode = new ItemNode();
		// The server singleton's upload manager supplies the suffix and import ID, and its content
		// directory supplies the object ID and URLs.
		m_server = MediaServer.getInstance();
		m_UploadMan = m_server.getUploadManager();
		Parser xmlParser = UPnP.getXMLParser();
		try {
			// A null parse result and a ParserException are both reported as 712.
			node = xmlParser.parse(Elements);
			if (node == null) {
				setStatus(712,"Bad metadata");
				return false;
			}
		} catch (ParserException e) {
			setStatus(712,"Bad metadata");
			return false;
		}
		// The root must have at least one child, and only child 0 is examined; further items are
		// ignored.
		if (node.getNNodes() == 0) {
			setStatus(712,"Bad metadata");
			return false;
		}
		currNode = node.getNode(0);
		if (ItemNode.isItemNode(currNode)) {
			m_ItemNode.set(currNode);
			String mParentID =  m_ItemNode.getParentID();
			// The item's parentID must equal ContainerID exactly, and a null parentID is rejected.
			if ((mParentID != null) && (ContainerId.compareTo(mParentID) == 0)) {
				String mRestricted = m_ItemNode.getAttributeValue("restricted");
				// Any value other than the exact string "0", such as "false", is refused.
				if (mRestricted.compareTo("0")!= 0){
					setStatus(712,"Bad metadata");
					return false;
				} else {
					mUploadDate.setRestricted(0);
				}

				int mDlnaManaged_1 = 0;
				// dlnaManaged is optional. When present only 0 or 4 are accepted: 4 is stored and
				// 1 is rejected.
				if(m_ItemNode.getAttributeValue("dlna:dlnaManaged").length() != 0) {
					mDlnaManaged_1 = m_ItemNode.getAttributeIntegerValue("dlna:dlnaManaged");
					if (mDlnaManaged_1 != 0 && mDlnaManaged_1 != 4) {
						setStatus(712,"Bad metadata");
						return false;
					} 
					mUploadDate.setDlnaManaged(mDlnaManaged_1);				
				}

				String mTitle = m_ItemNode.getTitle();
				if (mTitle.length() == 0) {
					setStatus(712,"Bad metadata");
					return false;
				} else {
					mUploadDate.setTitle(mTitle);
				}
				// dc:date may carry a time part, which is cut at 'T' before the check; for example
				// "2010-05-12T10:00" checks "2010-05-12" but stores the full string. Only month
				// and day upper bounds are tested, and a non-numeric month or day is
				// rejected.
				String mData = m_ItemNode.getPropertyValue("dc:date");
				if (mData.length() != 0) {
					int endString = mData.indexOf("T");
					String tmpData = mData;
					if (endString != -1) {
						tmpData = mData.substring(0, endString);
					}
					// For example "2010-05-12" splits into three parts, giving month 5 and day 12.
					// The year part is never parsed, so "abcd-05-12" passes.
					String[] dataStr = tmpData.split("-");
					try {
					if((dataStr.length != 3)||
						(Integer.valueOf(dataStr[1]).intValue() > 12) ||
							(Integer.valueOf(dataStr[2]).intValue() > 31)){
						setStatus(712, "Bad metadata");
						return false;
					} else {
						mUploadDate.setData(mData);
					}
					} catch (NumberFormatException e) {
						setStatus(712, "Bad metadata");
						return false;
					}
				}

				String mUpnpClass = m_ItemNode.getUPnPClass();
				if (mUpnpClass.length() == 0) {
					setStatus(712, "Bad metadata");
					return false;
				} else {
					// Exact base classes are stored as given. A subclass such as
					// "object.item.audioItem.musicTrack" contains "object.item.audioItem" and is
					// stored as that base. Image is tested before audio, and audio before video.
					if((mUpnpClass.compareTo("object.item.imageItem") == 0) || 
							(mUpnpClass.compareTo("object.item.audioItem") == 0)||
							(mUpnpClass.compareTo("object.item.videoItem") == 0)) {
						mUploadDate.setUpnpClass(mUpnpClass);
					} else {
						if (mUpnpClass.indexOf("object.item.imageItem") != -1) {
							mUploadDate.setUpnpClass("object.item.imageItem");
						} else if (mUpnpClass.indexOf("object.item.audioItem") != -1) {
							mUploadDate.setUpnpClass("object.item.audioItem");
						} else if (mUpnpClass.indexOf("object.item.videoItem") != -1) {
							mUploadDate.setUpnpClass("object.item.videoItem");
						} else {
							setStatus(712, "Bad metadata");
							return false;
						}
					}
				}
				
				// The parent ID is set only when the folder lookup returns a non-null ID.
				String UploadFolderID = getUploadFloderID(mUploadDate, m_UploadMan);
				if (UploadFolderID != null) {
					mUploadDate.setParentID(UploadFolderID);
				} 
				// Only the top-quality resource is used for protocolInfo, size and ifoFileURI. An
				// item with no resource is rejected.
				m_ResourceNode = m_ItemNode.getTopQualityResourceNode();
				if(m_ResourceNode == null){
					setStatus(712,"Bad metadata");
					return false;
				}
				String mProtocolInfo = m_ResourceNode.getAttributeValue("protocolInfo");
				if(mProtocolInfo == null){
					setStatus(712,"Bad metadata");
					return false;
				}
				// protocolInfo is protocol:network:contentFormat:additionalInfo, the MIME type is the third field
				int id_0 = mProtocolInfo.indexOf(":");
				if (id_0 == -1){
					setStatus(712,"Bad metadata");
					return false;
				}
				int id_1= mProtocolInfo.indexOf(":", id_0+1);
				if (id_1 == -1){
					setStatus(712,"Bad metadata");
					return false;
				}
				int id_2 = mProtocolInfo.indexOf(":", id_1+1);
				if (id_2 == -1){
					setStatus(712,"Bad metadata");
					return false;
				}
				// For "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" the colons sit at 8, 10 and 21, so
				// this yields "audio/mpeg".
				String mAcMine = mProtocolInfo.substring(id_1 + 1,id_2);
				if (mAcMine != null) {
					mUploadDate.setAcMine(mAcMine);
				} 
				// The PN value runs from after "DLNA.ORG_PN=" to the next ';' or the end, so
				// "…PN=MP3;DLNA.ORG_OP=01" gives "MP3". If the key is absent, the upload is
				// refused.
				id_1 = mProtocolInfo.indexOf(orgPN);
				if (id_1 == -1){
					setStatus(712,"Bad metadata");
					return false;
				}
				// id_1 and id_2 are reused here: id_1 is now the key's position and id_2 the start
				// of the PN value. A key at the very end gives an empty PN.
				id_2 = id_1 + orgPN.length();
				int id_3 = mProtocolInfo.indexOf(";", id_2);
				String mOrgPn = null;
				if (id_3 != -1) {
					mOrgPn = mProtocolInfo.substring(id_2,id_3);
				} else {
					mOrgPn = mProtocolInfo.substring(id_2,mProtocolInfo.length());
				}
				if (mOrgPn !=null) {
					mUploadDate.setOrgPN(mOrgPn);
				}
				// The upload manager maps the MIME and PN pair to a file suffix. A pair it does
				// not know returns null and is rejected. The suffix is appended to the import URL
				// below.
				String mPostFix = m_UploadMan.getPostfix(mAcMine, mOrgPn);
				if( mPostFix == null) {
					setStatus(712,"Bad metadata");
					return false;
				} else {
					mUploadDate.setPostFix(mPostFix);
				}
				// The stored protocolInfo is the matching table row, not the client's string, so
				// the client's OP and FLAGS values are replaced. A pair missing from the table is
				// rejected even if a suffix was found.
				mProtocolInfo = getProtocolInfo(mAcMine, mOrgPn);
				if( mProtocolInfo == null) {
					setStatus(712,"Bad metadata");
					return false;
				} else {
					mUploadDate.setProtocolInfo(mProtocolInfo);
				}

				// Presence is tested and the value is read on the resource node; a size of 0 is
				// accepted and not stored.
				if(m_ResourceNode.getAttributeValue("size").length() != 0) {
					int mSize = m_ResourceNode.getAttributeIntegerValue("size");
					if (mSize < 0) {
						setStatus(712,"Bad metadata");
						return false;
					}
					if (mSize > 0) {
						mUploadDate.setSize(mSize);
					}
				}

				// The ifoFileURI is stored only when it is non-empty.
				String mIfoFileURI = m_ResourceNode.getAttributeValue("dlna:ifoFileURI");
				if(mIfoFileURI.length() != 0) {
					mUploadDate.setIfoFileURI(mIfoFileURI);
				}

				// These calls are reached only after every check has passed, so a rejected request
				// never gets here.
				int mImportID = m_UploadMan.getImportID();
				mUploadDate.setImportID(mImportID);

				// One numeric ID drives all three values. For ID 42 and suffix "mp3", the import
				// URL is the content directory's import URL for "42" plus ".mp3", while the export
				// URL has no suffix.
				int mObjectID = m_server.getContentDirectory().getNextItemID();
				mUploadDate.setObjectID(String.valueOf(mObjectID));

				String mImportURL = m_server.getContentDirectory().getContentImportURL(String.valueOf(mObjectID));
				mImportURL += ( "." + mPostFix);
				mUploadDate.setImportURL(mImportURL);

				String ResURL =  m_server.getContentDirectory().getContentExportURL(String.valueOf(mObjectID));
				mUploadDate.setResURL(ResURL);
			} else {
				setStatus(712,"Bad metadata");
				return false;
			}
		} else {
			setStatus(712,"Bad metadata");
			return false;
		}
		
        
		return true;
	}
	
	/**
	 * Because of this override, every 712 set in parseElements is recorded on the Action passed to
	 * the constructor.
	 */
	@Override
	public void setStatus(int status, String description) {
		mAction.setStatus(status, description);
	}

	/**
	 * Entries are searched in order and the first match wins, so order matters where one MIME type
	 * contains another.
	 */
	public static final String[] mProtocolInfoStr = new String[] {
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000",
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000",
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000",
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000",
		"http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000",
		"http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000",
		"http-get:*:image/png:DLNA.ORG_PN=PNG_TN;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000",
		"http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000",
		"http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3X;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/amr:DLNA.ORG_PN=AMR_3GPP;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAPRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/3gpp:DLNA.ORG_PN=AMR_3GPP;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_PRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_FULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_PRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:video/3gpp:DLNA.ORG_PN=MPEG4_H263_MP4_P0_L10_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:video/3gpp2:DLNA.ORG_PN=MPEG4_H263_MP4_P0_L10_AAC;DLNA.ORG_FLAGS=01500000000000000000000000000000",
		"http-get:*:audio/3gpp2:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_FLAGS=01500000000000000000000000000000"
	};

	/**
	 * Matches the MIME type by substring and the PN as a whole "DLNA.ORG_PN=...;" field, so a PN
	 * of "MP3" does not match "MP3X". Null arguments throw NullPointerException.
	 */
	public String getProtocolInfo(String mime, String PN){
		int len = mProtocolInfoStr.length;

		// This is a linear scan that returns the first row matching both tests. The MIME test
		// searches the whole row, not just its third field. The trailing ';' in the PN test needs
		// each row to have a field after the PN, which every row here has.
		for (int i = 0; i < len; i++ ) {
			if (mProtocolInfoStr[i].contains(mime) && mProtocolInfoStr[i].contains("DLNA.ORG_PN=" + PN + ";")) {
				return mProtocolInfoStr[i];
			}
		}
		// Reached when no row matches both the MIME type and the PN, and parseElements turns the
		// null into 712.
		return null;
	}
}
