/*
 * Extends the horizontal list with spacing, indicator size and visible-child count read from XML
 * attributes. Single taps on a device row are routed to that row's bottom layout or icon view.
 */
package com.huawei.android.dlna.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.huawei.android.dlna.R;

/**
 * 自定义Gallery.
 */
public class ReboundGallery extends HorizontialListView {
	public static int POSITION_ADJUST = 140;

	/**
	 * ReboundGallery 是一个复写了HorizontialListView的类.
	 *
	 * @param context
	 */
	public ReboundGallery(Context context) {
		super(context);
	}

	/**
	 * @param context   上下文环境
	 * @param attrSet   属性集合
	 */
	public ReboundGallery(Context context, AttributeSet attrSet) {
		// Styleable indices 0 and 1 are pixel dimensions that default to 0, and index 2 is the
		// maximum number of children on screen, defaulting to 3. The TypedArray is recycled once
		// it has been read.
		super(context, attrSet);
		// 构建滑动帮助类
		mScroller = new Scroller(context);
		
		// 解析自定义属性
		TypedArray typeArray = context.obtainStyledAttributes(attrSet,
				R.styleable.ReboundGallery);
		int spacing = typeArray.getDimensionPixelOffset(0, 0);
		setSpacing(spacing);
		
		int indicate = typeArray.getDimensionPixelOffset(1, 0);
		setIndicate(indicate);
		int num = typeArray.getInt(2, 3);
		setMaxChildOnScreen(num);
		typeArray.recycle();
	}

	/**
	 * Hit-tests the tap's raw point against the global visible rectangles of the row's bottom
	 * layout and icon, and clicks each one that contains it, so a point inside both triggers both.
	 * The base class handling still runs afterwards. The touched row's tag must be a
	 * DeviceItemHolder or the cast throws.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean result;
		if (getDownTouchPosition() < 0) {
			// 点击在Empty空白视图,不响应点击事件,
			result = true;
		} else {
			Rect apkIconRect = new Rect();
			Rect apkRelativeRect = new Rect();
			final int x = (int) e.getRawX();
			final int y = (int) e.getRawY();
			// view tag
			DeviceItemHolder holder = (DeviceItemHolder) mDownTouchView
					.getTag();
			if (holder != null) {
				// 点击apkRelativeRect，点击事件传递到apkIconRelativeLayout
				holder.mRelativeButtom.getGlobalVisibleRect(apkRelativeRect);
				// 传的坐标原点是手机屏幕左上角
				if (apkRelativeRect.contains(x, y)) {
					holder.mRelativeButtom.performClick();
				}
				// 点击图标，点击事件传递到apkIconImageView
				holder.mIvDeviceIcon.getGlobalVisibleRect(apkIconRect);
				if (apkIconRect.contains(x, y)) {
					holder.mIvDeviceIcon.performClick();
				}
			}
			result = super.onSingleTapUp(e);
		}
		return result;
	}

	/**
	 * Per-row view cache stored as the row's tag; onSingleTapUp reads mRelativeButtom and
	 * mIvDeviceIcon from it.
	 */
	public static class DeviceItemHolder {
		public TextView mTvDeviceName;
		public ImageView mIvDeviceIcon;
		public RelativeLayout mRelativeButtom;
		public ImageView mIvContentIcon;
	}

	public void setPosition() {
	}
}
