/*
 * Turns UPnP content-directory metadata held in ItemNode and ResourceNode objects into what browse
 * screens show: label/value rows for detail lists, a media type and icon URI stored on a
 * ListItemInfo, child-count text, and placeholder or frame backgrounds on a ViewHolder.
 * getItemAttr and getFileData build rows as maps keyed by ITEM_ATTR_TITLE for the localized label
 * and ITEM_ATTR_INFO for the value, reading labels through the application context captured at
 * construction. setIconUriAndMediaType writes the AUDIO, IMAGE or VIDEO strings, the same ones
 * setDefaultImage and setFrameImage compare against. getInstance hands out one shared instance.
 */
package com.huawei.android.dlna.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.ui.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

public class BrowseManager {

	/**
	 * Property list for the UPnP Browse filter argument: comma-separated names, where "@" names an
	 * attribute of the element before it, so res@size asks for the size attribute of each res
	 * element. It is static but not final, so any code can replace it.
	 */
	public static String BROWSE_FILTER = "res,desc,dc:date,upnp:genre,upnp:album,upnp:albumArtURI,upnp:actor,dc:creator,upnp:author,upnp:artist,upnp:originalTrackNumber,upnp:searchClass,upnp:writeStatus,@childCount,res@size,res@resolution,res@duration";
	/**
	 * Keys present in the rows built by getItemAttr and getFileData: TITLE holds the localized
	 * label and INFO the value.
	 */
	public static final String ITEM_ATTR_TITLE = "title";
	public static final String ITEM_ATTR_INFO = "info";
	/**
	 * Media type strings written by setIconUriAndMediaType; AUDIO, IMAGE and VIDEO also serve as
	 * placeholder icon URIs when an item has no artwork or thumbnail.
	 */
	public static final String IMAGE = "image";
	public static final String AUDIO = "audio";
	public static final String VIDEO = "video";
	public static final String MUSIC = "music";
	public static final String PHOTO = "photo";
	public static final String MOVIE = "movie";
	public static final String PICTURES = "pictures";
	public static final String FILE = "file";
	public static final String UNKNOWN = "unknown";
	public static final String CHOICED_FOLDER_ID = "choiced_folder_id";
	public static final String CHOICED_SERVER_UDN = "choiced_server_udn";
	public static final String CHOICED_SERVER_FRIENDLYNAME = "choiced_server_friendlyname";
	public static final String IMAGE_TW = "\u5716\u7247";
	public static final String AUDIO_TW = "\u97f3\u983b";
	public static final String VIDEO_TW = "\u9304\u50cf";
	public static final String IMAGE_CN = "\u56fe\u7247";
	public static final String AUDIO_CN = "\u97f3\u9891";
	public static final String VIDEO_CN = "\u5f55\u50cf";

	public static final int MSG_UPDATE_DATA_FINISHED = 1;
	public static final int MSG_UPDATE_DATA_START = 2;
	public static final int MSG_NOTIFY_DATA_CHANGE = 3;
	public static final int MSG_HAS_POPED = 4;
	public static final int MSG_IS_TIMEOUT = 5;
	public static final int MSG_UPDATE_THUMBNAIL = 6;
	public static final int SINGLE_ROW_COUNT = 4;
	public static final int MSG_SEARCH_FINISH = 7;
	public static final int THUMBNAIL_DOWNLOAD_COUNT = 20;
	private Context mContext;
	private MediaController mMediaController;
	private boolean mStopBrowsing = false;
	private Handler mHandler;
	private int mCountPerPage;
	private String mDIDLLiteStart;
	private Device mCurrentDevice = null;
	private static BrowseManager mInstance = null;

	/**
	 * Takes the application context once; every label string built later comes from it.
	 */
	private BrowseManager() {
		mContext = DlnaApplication.getsContext();
		mStopBrowsing = false;
		mHandler = null;
		mCountPerPage = 8;
		mCurrentDevice = null;
		mDIDLLiteStart = null;
		mMediaController = MediaController.getInstance();

	}

	/**
	 * Created on the first call and reused afterwards; no method here clears it.
	 */
	public static BrowseManager getInstance() {
		if (mInstance == null) {
			mInstance = new BrowseManager();
		}
		return mInstance;
	}

	public void stopBrowsing() {
		mStopBrowsing = true;
	}

	public void setFileChildrenNumber(TextView fileNumberTV, Resources res,
			ListItemInfo item) {
		// Containers show their child count with the plural template when the count is above 1 and
		// the singular template otherwise, e.g. 5 uses directory_children with 5 and 0 uses
		// directory_child with 0. Other items always show one_file, formatted with no arguments,
		// so that template must hold no specifier that needs a value.
		if (item.isContainer()) {
			// DMS
			int childrenNum = item.getChildCountOfContainer();
			if (childrenNum > 1) {
				fileNumberTV.setText(String
						.format(res
								.getString(R.string.directory_children),
								childrenNum));
			} else {
				fileNumberTV.setText(String.format(
						res.getString(R.string.directory_child),
						childrenNum));
			}

		} else {
			// Item
			fileNumberTV.setText(String.format(res
					.getString(R.string.one_file)));

		}
	}

	/**
	 * A size in bytes as whole kB. The division truncates, so "2048000" becomes "2000 kB" and any
	 * size under 1024 bytes becomes "0 kB". Null for a blank size or one that is not a plain
	 * integer.
	 */
	public static String sizeInKB(String size) {
		if (size == null || "".equals(size.trim())) {
			return null;
		}
		// The blank check trims but parseLong gets the untrimmed text, so " 2048 " fails to parse
		// and also yields null; a negative value such as "-2048" gives "-2 kB".
		try {
			return String.valueOf(Long.parseLong(size) / 1024) + " kB";
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns rows in display order, or an empty list when the node is not an item or has no
	 * top-quality resource. Audio gets seven rows (title, genre, album, artist, size, duration,
	 * date), images four (title, size, date, resolution), video seven (title, genre, album, size,
	 * duration, date, resolution), and any other class none.
	 */
	public List<Map<String, Object>> getItemAttr(ItemNode itemNode) {
		List<Map<String, Object>> attrDatas = new ArrayList<Map<String, Object>>();
		if (!ItemNode.isItemNode(itemNode)) {
			return attrDatas;
		}

		// Size, duration and resolution come from this resource and the remaining fields from the
		// item itself, so an item without a top-quality resource gets no rows at all.
		ResourceNode res = itemNode.getTopQualityResourceNode();
		if (res == null) {
			return attrDatas;
		}
		String titleValue = "";
		String genreValue = "";
		String albumValue = "";
		String artistValue = "";
		String sizeValue = "";
		String durationValue = "";
		String dateValue = "";
		String resolutionValue = "";

		// Title
		titleValue = itemNode.getTitle();
		// Each missing or blank field is replaced by the same unknown-value text, so no row ever
		// shows an empty value.
		if (titleValue == null || "".equals(titleValue.trim())) {
			titleValue = mContext.getString(R.string.DMS_file_unknown_vale);
		}

		// Genre
		genreValue = itemNode.getGenre();
		if (genreValue == null || "".equals(genreValue.trim())) {
			genreValue = mContext.getString(R.string.DMS_file_unknown_vale);
		}
		// Album
		albumValue = itemNode.getAlbum();
		if (albumValue == null || "".equals(albumValue.trim())) {
			albumValue = mContext.getString(R.string.DMS_file_unknown_vale);
		}
		// Artist
		artistValue = itemNode.getArtist();
		if (artistValue == null || "".equals(artistValue.trim())) {
			artistValue = mContext.getString(R.string.DMS_file_unknown_vale);
		}
		// Date
		dateValue = itemNode.getDate();
		if (dateValue == null || "".equals(dateValue.trim())) {
			dateValue = mContext
					.getString(R.string.DMS_file_unknown_vale);
		}

		// Size
		sizeValue = sizeInKB(res.getSize());

		// sizeValue is null when the server sends no size or one that is not a plain integer, and
		// this check turns that into the unknown-value text.
		if (sizeValue == null || "".equals(sizeValue.trim())) {
			sizeValue = mContext.getString(R.string.DMS_file_unknown_vale);
		}

		// Duration
		durationValue = res.getDuration();
		if (durationValue == null || "".equals(durationValue.trim())) {
			durationValue = mContext.getString(R.string.DMS_file_unknown_vale);
		}

		// Resolution
		resolutionValue = res.getResolution();
		if (resolutionValue == null || "".equals(resolutionValue.trim())) {
			resolutionValue = mContext
					.getString(R.string.DMS_file_unknown_vale);
		}

		// All eight values are computed above whatever the class; each branch picks its own subset
		// and order of them.
		if (itemNode.isAudioClass()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext.getString(
					R.string.DMS_file_title_name_emotion).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, titleValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_file_genre).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, genreValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_file_album).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, albumValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_artist).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, artistValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext.getString(
					R.string.DMS_file_size_emotion).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, sizeValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext.getString(
					R.string.DMS_file_duration).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, durationValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext.getString(
					R.string.DMS_file_date).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, dateValue);
			attrDatas.add(map);

		} else if (itemNode.isImageClass()) {
			// Images leave out genre, album, artist and duration and add resolution at the end.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext.getString(
					R.string.DMS_file_title_name_emotion).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, titleValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(
					BrowseManager.ITEM_ATTR_TITLE,
					mContext.getString(R.string.DMS_file_size_emotion)
							.toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, sizeValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_file_date).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, dateValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_file_resolution).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, resolutionValue);
			attrDatas.add(map);

		} else if (itemNode.isVideoClass()) {
			// Item Title
			Map<String, Object> map = new HashMap<String, Object>();
			// Video rows follow the audio ones except that artist is left out and resolution is
			// added last.
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext.getString(
					R.string.DMS_file_title_name_emotion).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, titleValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_file_genre).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, genreValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_file_album).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, albumValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(
					BrowseManager.ITEM_ATTR_TITLE,
					mContext.getString(R.string.DMS_file_size_emotion)
							.toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, sizeValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext.getString(
					R.string.DMS_file_duration).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, durationValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_file_date).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, dateValue);
			attrDatas.add(map);

			map = new HashMap<String, Object>();
			map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
					.getString(R.string.DMS_file_resolution).toString());
			map.put(BrowseManager.ITEM_ATTR_INFO, resolutionValue);
			attrDatas.add(map);
		}
		// Still empty when the item is neither audio, image nor video.
		return attrDatas;
	}

	/**
	 * Builds three rows for a list entry: its name, the server's friendly name and its child
	 * count.
	 */
	public List<Map<String, Object>> getFileData(ListItemInfo item) {
		List<Map<String, Object>> fileData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		// Item Title
		map.put(BrowseManager.ITEM_ATTR_TITLE, mContext.getString(
				R.string.DMS_file_title_name_emotion).toString());
		map.put(BrowseManager.ITEM_ATTR_INFO, item.getItemName());
		fileData.add(map);

		map = new HashMap<String, Object>();
		map.put(
				BrowseManager.ITEM_ATTR_TITLE,
				mContext.getString(R.string.DMS_file_device_name).toString());
		// With no device the row keeps only its label key, so a reader asking for ITEM_ATTR_INFO
		// gets null for it.
		if (item.getDevice() != null) {
			map.put(BrowseManager.ITEM_ATTR_INFO, item.getDevice()
					.getFriendlyName());
		}
		fileData.add(map);

		map = new HashMap<String, Object>();
		map.put(BrowseManager.ITEM_ATTR_TITLE, mContext
				.getString(R.string.DMS_file_contain).toString());
		// The count goes in as an Integer rather than a String, which the Object-valued map
		// allows.
		map.put(BrowseManager.ITEM_ATTR_INFO, item.getChildCountOfContainer());
		fileData.add(map);

		return fileData;
	}

	/**
	 * Media type and icon URI are always written back, and both end up null when the node has no
	 * top-quality resource or is not audio, image or video, clearing whatever the item held
	 * before.
	 */
	public void setIconUriAndMediaType(ListItemInfo item, ItemNode node) {
		String iconUri = null;
		String mediaType = null;
		ResourceNode res = node.getTopQualityResourceNode();

		if (res != null) {
			if (node.isAudioClass()) {
				// Audio type
				mediaType = AUDIO;
				// Audio prefers the album-art URI and falls back to the literal AUDIO string.
				iconUri = node.getAlbumArtURI();
				if (iconUri == null || "".equals(iconUri.trim())) {
					iconUri = AUDIO;
				}
			} else if (node.isImageClass()) {
				// Image type
				mediaType = IMAGE;
				// A resource flagged as thumbnail makes the URL come from getThumbnailResource(),
				// not from resource k itself, so the loop only decides whether a thumbnail exists;
				// without one the IMAGE placeholder is used.
				for (int k = 0; k < node.getNResourceNodeLists(); k++) {
					if (node.getResourceNode(k).isThumbnail()) {
						iconUri = node.getThumbnailResource().getURL();
					}
				}

				if (iconUri == null || "".equals(iconUri.trim())) {
					iconUri = IMAGE;
				}

			} else if (node.isVideoClass()) {
				mediaType = VIDEO;
				// Video type
				for (int k = 0; k < node.getNResourceNodeLists(); k++) {
					if (node.getResourceNode(k).isThumbnail()) {
						iconUri = node.getThumbnailResource().getURL();
					}
				}

				// Video tries the thumbnail, then album art, then the VIDEO placeholder; a clip
				// with only cover art gets its album-art URI.
				if (iconUri == null || "".equals(iconUri.trim())) {
					iconUri = node.getAlbumArtURI();
				}
				if (iconUri == null || "".equals(iconUri.trim())) {
					iconUri = VIDEO;
				}
			}
		}
		item.setItemMediaType(mediaType);
		item.setIconUri(iconUri);
	}

	private void setMetaData(ListItemInfo item, ItemNode node) {
	}

	/**
	 * Clears the file image and sets the placeholder background for the type, with FILE getting
	 * the folder placeholder; any other type still clears the image but leaves the frame
	 * background as it was.
	 */
	public void setDefaultImage(ViewHolder holder, String mediaType) {
		if (holder == null || mediaType == null) {
			return;
		}
		holder.mFileImage.setImageDrawable(null);
		if (mediaType.equals(IMAGE)) {
			holder.mFrameImage.setBackgroundResource(R.drawable.default_image);
		} else if (mediaType.equals(AUDIO)) {
			holder.mFrameImage.setBackgroundResource(R.drawable.default_music);
		} else if (mediaType.equals(VIDEO)) {
			holder.mFrameImage.setBackgroundResource(R.drawable.default_movie);
		} else if (mediaType.equals(FILE)) {
			holder.mFrameImage.setBackgroundResource(R.drawable.default_folder);
		}
	}

	/**
	 * Uses the same type mapping as setDefaultImage but with frame drawables, and leaves
	 * mFileImage untouched so the current image stays.
	 */
	public void setFrameImage(ViewHolder holder, String mediaType) {
		if (holder == null || mediaType == null) {
			return;
		}

		if (mediaType.equals(IMAGE)) {
			holder.mFrameImage.setBackgroundResource(R.drawable.frame_photos);
		} else if (mediaType.equals(AUDIO)) {
			holder.mFrameImage.setBackgroundResource(R.drawable.frame_music);
		} else if (mediaType.equals(VIDEO)) {
			holder.mFrameImage.setBackgroundResource(R.drawable.frame_video);
		} else if (mediaType.equals(FILE)) {
			holder.mFrameImage.setBackgroundResource(R.drawable.frame_folder);
		}
	}

	/**
	 * Takes the URL of the first resource in list order, which can differ from the top-quality
	 * resource the other methods use; returns null when the item has no resources.
	 */
	public String getDataFromItemNode(ItemNode node) {
		if (node.getResourceNodeList().size() < 1) {
			return null;
		}
		ResourceNode currentresnode = node.getResourceNodeList().get(0);
		return currentresnode.getURL();
	}
}
