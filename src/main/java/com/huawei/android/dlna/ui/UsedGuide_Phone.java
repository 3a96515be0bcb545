/*
 * Reuses UsedGuide unchanged under a separate activity class name.
 */
package com.huawei.android.dlna.ui;

public class UsedGuide_Phone extends UsedGuide{
	
}
