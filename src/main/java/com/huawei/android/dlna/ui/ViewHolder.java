/*
 * Plain public holder for one file entry's views: thumbnail, frame, overlay, selection icon, name
 * and two parameter text views in nested layouts; it has no behaviour.
 */
package com.huawei.android.dlna.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
    public ImageView mFileImage; // 縮略圖

    public ImageView mFrameImage; // 数据框

    public ImageView mFooterImage; // 覆盖层

    public TextView mFileParam1; // 文件目录,文件数量,文件大小,文件类型

    public TextView mFileParam2; // 文件信息

    public LinearLayout mOuterParamLayout;

    public LinearLayout mInnterParamLayout;

    public TextView mFileName; // 文件名

    public ImageView mFrameSelected; // 选中图标
}
