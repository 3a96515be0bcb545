/*
 * Feeds the main menu grid. Each position shows a drawable named in the image array and a caption
 * from the text array. Touching an item swaps in a pressed drawable and then opens the screen
 * chosen in jumpPage. Drawables are looked up by name each time a row is bound, and all three
 * arrays are indexed by the same position.
 */
package com.huawei.android.dlna.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.localfileshare.ShareLocalFileActivity;
import com.huawei.android.dlna.ui.DevicesTabActivity;

public class MainActivityAdapter extends BaseAdapter {
	private static final int MENU_VIDEO = 0;
	private static final int MENU_PHOTO = 1;
	private static final int MENU_AUDIO = 2;
	private static final int MENU_OTHER_DEVICE = 3;
	
	public static final String VIDEO = "video";
	public static final String IMAGE = "image";
	public static final String AUDIO = "audio";
	public static final String MAIN_SEARCH="main_search";
	public static final String NEIGHBOR="neighbor";
	private static final int MENU_SHARE_FILE = 4;

	/**
	 * Drawable resource names; its length sets getCount, so the text and pressed-image arrays must
	 * hold at least as many entries or getView throws ArrayIndexOutOfBoundsException.
	 */
	private String[] mMainActivity_Images;
	private String[] mMainAcitvity_Texts;

	private String[] mMainActivity_Images_press;

	private Context mContext;

	/**
	 * The caller's arrays are cloned, so later changes to them do not alter the menu; the
	 * pressed-image names come from resources, not from the caller.
	 */
	public MainActivityAdapter(Context context, String[] mainActivity_Images,
			String[] mainAcitvity_Texts) {
		mContext = context;
		mMainActivity_Images = mainActivity_Images.clone();
		mMainAcitvity_Texts = mainAcitvity_Texts.clone();
		mMainActivity_Images_press = mContext.getResources().getStringArray(
				R.array.mainactivity_images_press);
	}

	public int getCount() {
		return mMainActivity_Images.length;
	}

	/**
	 * No data object is exposed; callers work from positions only.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final MainActivityViewHolder holder1 ;
		int tempImageIcon;
		int tempImageIconPress;

		// View-holder pattern: a fresh row is inflated and its views are cached in the tag, while
		// a recycled row reuses the cached views.
		if (convertView == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(R.layout.mainactivity_adapter, null);

			holder1 = new MainActivityViewHolder();
			holder1.mImageIcon = (ImageView) convertView
					.findViewById(R.id.mainLayoutAdapter_image);
			holder1.mText = (TextView) convertView
					.findViewById(R.id.mainLayoutAdapter_text);
			convertView.setTag(holder1);

		}else{
		holder1 = (MainActivityViewHolder) convertView.getTag();
		}
		// Names are resolved to ids on every bind; getIdentifier returns 0 when no drawable has
		// that name.
		tempImageIcon = mContext.getResources().getIdentifier(
				mMainActivity_Images[position], "drawable",
				mContext.getPackageName());

		tempImageIconPress = mContext.getResources()
				.getIdentifier(mMainActivity_Images_press[position],
						"drawable", mContext.getPackageName());

		final int imgId = tempImageIcon;
		final int imgIdPress = tempImageIconPress;

		holder1.mImageIcon.setImageResource(tempImageIcon);
	
		holder1.mText.setText(mMainAcitvity_Texts[position]);

		// The new listener replaces any earlier one on a recycled row, so it captures this
		// position and these ids. Returning true consumes every event, so the item is driven only
		// by touch. DOWN shows the pressed image, UP restores it and navigates, and CANCEL only
		// restores it.
		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					holder1.mImageIcon
							.setImageResource(imgIdPress);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					holder1.mImageIcon.setImageResource(imgId);
					jumpPage(position);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					holder1.mImageIcon.setImageResource(imgId);
				}
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Maps the position to an Intent. Positions 0 to 2 open DevicesTabActivity with the
	 * main_search key and a type of video, image or audio. Position 3 opens it with the neighbor
	 * type and no key, and position 4 opens ShareLocalFileActivity. Example: tapping the second
	 * item, position 1, sets the type to image.
	 */
	private void jumpPage(int position) {
		Intent itemClickIntent = new Intent();
		switch (position) {
		case MENU_VIDEO:
			itemClickIntent.putExtra("activity_key", MAIN_SEARCH);
			itemClickIntent.setType(VIDEO);
			itemClickIntent.setClass(mContext, DevicesTabActivity.class);
			break;
		case MENU_PHOTO:
			itemClickIntent.putExtra("activity_key", MAIN_SEARCH);
			itemClickIntent.setType(IMAGE);
			itemClickIntent.setClass(mContext, DevicesTabActivity.class);
			break;
		case MENU_AUDIO:
			itemClickIntent.putExtra("activity_key", MAIN_SEARCH);
			itemClickIntent.setType(AUDIO);
			itemClickIntent.setClass(mContext, DevicesTabActivity.class);
			break;
		case MENU_OTHER_DEVICE:
			itemClickIntent.setType(NEIGHBOR);
			itemClickIntent.setClass(mContext, DevicesTabActivity.class);
			break;
		case MENU_SHARE_FILE:
			itemClickIntent.setClass(mContext, ShareLocalFileActivity.class);
			break;
		default:
			;
		}
		mContext.startActivity(itemClickIntent);
	}

	static class MainActivityViewHolder {
		ImageView mImageIcon;
		TextView mText;
	}
}
