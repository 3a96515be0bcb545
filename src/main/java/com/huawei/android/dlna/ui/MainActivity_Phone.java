package com.huawei.android.dlna.ui;

/**
 *         <p>
 *         <b>Description: The activity that is the main user interface of
 *         application</b>
 *         </p>
 */
public class MainActivity_Phone extends MainActivity
{
}
