/*
 * Builds the DLNA settings screen in code and keeps the shared media server and renderer
 * singletons in step with what the user changes. createPreferenceHierarchy assembles the
 * preference tree once, from both the live server state and the default SharedPreferences. Toggle
 * listeners start or stop the server and gate the upload checkbox. Clicks on the name preferences
 * open managed dialogs whose confirm buttons rename the device on a background thread with byebye,
 * setFriendlyName, persist and announce, in that order. A stored empty server or player name is a
 * marker meaning "use the generated device default", never a real name.
 */
package com.huawei.android.dlna.ui.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.PreferenceBaseActivity;
import com.huawei.android.dlna.ui.DownLoadResultActivity;
import com.huawei.android.dlna.ui.UpLoadResultActivity;
import com.huawei.android.dlna.ui.UsedGuide;
import com.huawei.android.dlna.ui.UsedGuide_Table;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.MediaServer;

/**
 * Every preference is created in code, so the keys below are the only link between clicks, stored
 * values and the listeners.
 */
public class SettingActivity extends PreferenceBaseActivity {
	public static final String TAG = "SettingActivity";
	private static final String ACCESS = "access";// 使用攻略

	private static final String COPYRIGHT = "copyright";
	private static final String DOWNLOAD_MANAGE = "download_manage";
	private static final String UPLOAD_MANAGE = "upload_manage";

	/**
	 * Message code the stop thread posts so the server toggle is re-enabled on the UI thread once
	 * stopping ends.
	 */
	private static final int ENABLE_CHECKBOX = 555;
	private CheckBoxPreference serverOnOffPref;
	/**
	 * Process-wide singletons; renaming or stopping them here changes what other devices on the
	 * network see, not just this screen.
	 */
	private MediaServer mMediaServer = MediaServer.getInstance();
	private MediaRenderer mMediaRenderer = MediaRenderer.getInstance();
	public static final String SERVER_ON_OFF = "server_on_off";
	public static final String SERVER_NAME = "server_name";
	public static final String PlAYER_NAME = "player_name";
	public static final String ALLOW_UPLOAD = "allow_upload";

	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to its builder.
	 */
	private static final int SERVER_DIALOG_ID = 1;
	private static final int PLAYER_DIALOG_ID = 2;
	public static final String WIFI_ROAMING="wifi_roaming";
	private Preference mServerNamePref;
	private Preference mPlayerNamePref;
	private SharedPreferences mSharedPreferences;
	/**
	 * Set on the UI thread when OK is pressed and read later by the rename thread, so it must be
	 * assigned before that thread starts.
	 */
	private Object mNewValueForServer;
	private Object mNewValueForPlayer;
	/**
	 * Filled by the text watcher whenever the input becomes blank; the OK handler falls back to
	 * this default name when the user leaves the box empty.
	 */
	private String mTempSaveServerFriendlyName;
	private String mTempSavePlayerFriendlyName;	
	/**
	 * Created with the activity on the UI thread, so its messages run there, where touching
	 * preferences is allowed.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case ENABLE_CHECKBOX:
				if(serverOnOffPref != null) {
					serverOnOffPref.setEnabled(true);
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		internalCreate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The screen must be set before the content view's first child exists, which is why the
	 * background colour is applied only after setPreferenceScreen.
	 */
	protected void internalCreate() {
		setPreferenceScreen(createPreferenceHierarchy());
		setTitle(getString(R.string.mainactivity_setting));
	  	 ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			View view = content.getChildAt(0);
	   	 view.setBackgroundColor(Color.BLACK);
	   	android.app.ActionBar ab = getActionBar();
	   	ab.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Order matters: mSharedPreferences is assigned first because every listener created here
	 * reads or writes it.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		// -- 隐私设置
		final PreferenceCategory dialogBasedPrefCatPrivacy = new PreferenceCategory(
				this);
		root.addPreference(dialogBasedPrefCatPrivacy);
		dialogBasedPrefCatPrivacy
				.setTitle(R.string.setting_privacy_setting);

		final CheckBoxPreference allowUploadSetting = new CheckBoxPreference(
				this);

		serverOnOffPref = new CheckBoxPreference(
				this);
		serverOnOffPref.setTitle(R.string.setting_shareware_mydisks);
		serverOnOffPref.setKey(SERVER_ON_OFF);
		serverOnOffPref.setPersistent(false);
		serverOnOffPref.setSummaryOn(R.string.setting_server_detail);
		serverOnOffPref.setSummaryOff(R.string.setting_server_detail);
		// The checkbox mirrors whether the server is actually running right now, not the stored
		// flag.
		if (mMediaServer.isRunning()) {
			serverOnOffPref.setChecked(true);
		} else {
			serverOnOffPref.setChecked(false);
		}

		// Rewrites SERVER_ON_OFF with its own value, defaulting to true, so the key always exists
		// after this screen opens without changing a stored choice.
		final SharedPreferences.Editor editorIsStop = mSharedPreferences.edit();
		editorIsStop.putBoolean(SERVER_ON_OFF, mSharedPreferences.getBoolean(SERVER_ON_OFF, true));
		editorIsStop.commit();
		dialogBasedPrefCatPrivacy.addPreference(serverOnOffPref);

		serverOnOffPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// newValue is the Boolean the checkbox is about to take; true means the
						// user just switched sharing on.
						Boolean checked = Boolean
								.valueOf(newValue.equals(Boolean.valueOf(true)));
						if (checked) {
							// This reuses the editor created above; the off branch uses a fresh
							// one, and both commit the same key. It is committed before the start,
							// whose thread reads it.
							editorIsStop.putBoolean(SERVER_ON_OFF, true);
							editorIsStop.commit();
							if (!mMediaServer.isRunning()) {
								DLNAServiceManager.startDMS();
							}
							allowUploadSetting.setEnabled(true);
						} else {
							// Stopping also covers a server that is still starting. The stop runs
							// off the UI thread, and the toggle stays disabled until
							// ENABLE_CHECKBOX arrives, so the user cannot restart the server
							// halfway through a stop.
							if (mMediaServer.isRunning()||DLNAServiceManager.isDMS_Starting()) {
								serverOnOffPref.setEnabled(false);
								new Thread(new Runnable(){
									@Override
									public void run() {
										DLNAServiceManager.stopDMS();
										mHandler.sendEmptyMessage(ENABLE_CHECKBOX);
									}
								}).start();
							}
							SharedPreferences.Editor editor_isstop = mSharedPreferences
									.edit();
							editor_isstop.putBoolean(SERVER_ON_OFF, false);
							editor_isstop.commit();
							// Upload permission only makes sense while the server shares, so the
							// upload checkbox follows the toggle in both branches.
							allowUploadSetting.setEnabled(false);
						}
						return true;
					}
				});

		// Initial enable state of the upload option follows the server toggle computed above.
		if (serverOnOffPref.isChecked()) {
			allowUploadSetting.setEnabled(true);
		} else {
			allowUploadSetting.setEnabled(false);
		}
		allowUploadSetting.setTitle(R.string.setting_allowUpload_title_emotion);
		allowUploadSetting.setKey(ALLOW_UPLOAD);
		allowUploadSetting.setSummaryOn(R.string.setting_allowUpload_content_on_emotion);
		allowUploadSetting
				.setSummaryOff(R.string.setting_allowUpload_content_on_emotion);
		// A missing ALLOW_UPLOAD key counts as allowed.
		boolean uploadFlag = mSharedPreferences.getBoolean(ALLOW_UPLOAD,
				true);
		if (uploadFlag) {
			allowUploadSetting.setChecked(true);
		} else {
			allowUploadSetting.setChecked(false);
		}
		dialogBasedPrefCatPrivacy.addPreference(allowUploadSetting);
		allowUploadSetting
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The listener runs before the checkbox stores its new state, so
						// isChecked() still returns the old value and its negation equals the new
						// one: going from checked to unchecked passes false.
						MediaServer.getInstance().getContentDirectory()
								.setUploadPermit(allowUploadSetting.isChecked() == false);
						SharedPreferences.Editor editor_isrunning = mSharedPreferences
								.edit();
						editor_isrunning.putBoolean(ALLOW_UPLOAD, (Boolean) newValue);
						editor_isrunning.commit();
						return true;
					}
				});

		// --设备设置
		PreferenceCategory dialogBasedPrefCatDevice = new PreferenceCategory(this);
		root.addPreference(dialogBasedPrefCatDevice);
		dialogBasedPrefCatDevice.setTitle(R.string.setting_server_setting);

		mServerNamePref = new Preference(this);
		mServerNamePref.setTitle(R.string.setting_myserver_name_title_emotion);
		mServerNamePref.setKey(SERVER_NAME);

		// An empty string, which is also what a missing key returns, means no user-chosen name.
		String savedServerName = mSharedPreferences.getString(SERVER_NAME, "");

		if (savedServerName.equals("")) {
			// The default name is the build's product name, or the bundled prefix string when the
			// property read gives null.
			String devName = SystemProperties.get("ro.product.name");
			
			if(devName == null) {
				devName = DlnaApplication.getDlnaApplicationContext().getResources().getString(
                        R.string.default_server_name_prefix);
			}
            
            // Applies the default to the live server so the summary and later dialogs read the
            // same name.
            mMediaServer.setFriendlyName(devName);

			mServerNamePref.setDefaultValue(mMediaServer.getFriendlyName());
			mServerNamePref.setSummary(mMediaServer.getFriendlyName());

			// Stores the empty marker again, not the generated name, so a later change of product
			// name still takes effect.
			SharedPreferences.Editor server_name = mSharedPreferences.edit();
			server_name.putString(SERVER_NAME,
					"");
			server_name.commit();
		} else {
			mServerNamePref.setDefaultValue(savedServerName);
			mServerNamePref.setSummary(savedServerName);
		}

		dialogBasedPrefCatDevice.addPreference(mServerNamePref);

        PreferenceCategory dialogBasedPrefCat_OtherSetting = new PreferenceCategory(
                this);
        dialogBasedPrefCat_OtherSetting
                .setTitle(R.string.setting_others_server_setting);
        root.addPreference(dialogBasedPrefCat_OtherSetting);

        PreferenceScreen uploadManager = getPreferenceManager()
                .createPreferenceScreen(this);
        uploadManager.setTitle(R.string.setting_upload_title_emotion);
        uploadManager.setKey(UPLOAD_MANAGE);
        root.addPreference(uploadManager);
        // 设置下载管理
		PreferenceScreen Downloda_manager = getPreferenceManager().createPreferenceScreen(this);
		Downloda_manager.setTitle(R.string.DownLoad_manage);
		Downloda_manager.setKey(DOWNLOAD_MANAGE);
		root.addPreference(Downloda_manager);
		// 设置版权说明
		PreferenceScreen mcopyright = getPreferenceManager()
				.createPreferenceScreen(this);
		mcopyright.setTitle(R.string.setting_copyright_title);
		mcopyright.setKey(COPYRIGHT);
		root.addPreference(mcopyright);
		return root;
	}

	/**
	 * Dispatches on the clicked preference's key, and the superclass is always called afterwards,
	 * whatever branch was taken.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// 使用攻略
		if (preference.getKey().equals(ACCESS)) {
			Intent intent = null;
			if (Util.isTablet(SettingActivity.this)) {
				intent = new Intent(SettingActivity.this, UsedGuide_Table.class);
				startActivity(intent);
			} else {
				intent = new Intent(SettingActivity.this, UsedGuide.class);
				startActivity(intent);
			}
		}// 版权说明
		else if (preference.getKey().equals(COPYRIGHT)) {
			Intent intent = new Intent(
					SettingActivity.this, Copyright.class);
			startActivity(intent);
		}else if (preference.getKey().equals(DOWNLOAD_MANAGE)) {
			Intent intent = new Intent(
					SettingActivity.this, DownLoadResultActivity.class);
			startActivity(intent);
		}else if (preference.getKey().equals(UPLOAD_MANAGE)) {
			Intent intent = new Intent(
					SettingActivity.this, UpLoadResultActivity.class);
			startActivity(intent);
		}else if (preference.getKey().equals(SERVER_NAME)) {
			// showDialog builds the dialog through onCreateDialog the first time and reuses it
			// afterwards, so the field values set in the builders persist across openings.
			showDialog(SERVER_DIALOG_ID);
		}else if (preference.getKey().equals(PlAYER_NAME)) {
			showDialog(PLAYER_DIALOG_ID);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SERVER_DIALOG_ID:
			dialog = createServerNameModifyDialog(SettingActivity.this);
			break;
		case PLAYER_DIALOG_ID:
			dialog = createPlayerNameModifyDialog(SettingActivity.this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Resets the fallback name first, so it is empty until the watcher sees a blank input.
	 */
	protected Dialog createServerNameModifyDialog(Context context) {
		mTempSaveServerFriendlyName = "";

		LayoutInflater factory = LayoutInflater.from(SettingActivity.this);
		final View textEntryView = factory.inflate(R.layout.device_name_dialog,
				null);
		final EditText edtInput = (EditText) textEntryView.findViewById(R.id.edtInput);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TextWatcher mTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {

				// Only a blank or all-space input triggers the default: the hint shows the product
				// name, and that value becomes the fallback used by the OK button.
				if (edtInput.getText().toString().trim().equals("")) {
					WifiManager wifiManager = (WifiManager) DlnaApplication
							.getDlnaApplicationContext().getSystemService(
									Context.WIFI_SERVICE);
					int ipAddr = wifiManager.getConnectionInfo().getIpAddress(); 
					/** 获取本地手机的Ip地址 **/
					Util.intToIp(ipAddr);

					String phoneDevName = android.os.SystemProperties
							.get("ro.product.name");
					
					if(phoneDevName == null) {
						phoneDevName = DlnaApplication.getDlnaApplicationContext().getResources()
	                        .getString(R.string.default_server_name_prefix);
					}
					// Unlike the player dialog, the server default carries no address suffix.
					mTempSaveServerFriendlyName = phoneDevName;
					edtInput.setHint(mTempSaveServerFriendlyName);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		};
		edtInput.addTextChangedListener(mTextWatcher);
		String savedServerName = "";
				// Pre-fills the box with the stored name, or with the live friendly name when the
				// stored value is the empty marker.
				if("".equals(mSharedPreferences.getString(SERVER_NAME, ""))) {
					savedServerName = mMediaServer.getFriendlyName();
				}else {
					savedServerName = mSharedPreferences.getString(SERVER_NAME, "");
				}

		edtInput.setText(savedServerName);
		builder.setCancelable(true);
		builder.setTitle(R.string.setting_myserver_name_title_emotion);

		builder.setView(textEntryView);
		builder.setPositiveButton(R.string.common_dialog_btn_text_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A name that trims to the current friendly name is a no-op; for example "
						// TV " when the server is already called "TV" does nothing.
						if (!edtInput.getText().toString().trim().equals("")
								&& !edtInput.getText().toString().trim()
										.equals(mMediaServer.getFriendlyName())) {
							// The Editable itself is kept, and the thread converts it to a string
							// when it runs.
							mNewValueForServer = edtInput.getText();
							new Thread(new Runnable(){
								@Override
								public void run() {
									// The old name is withdrawn with byebye before renaming, and
									// announce then advertises the new one, so peers never keep
									// both.
									mMediaServer.byebye();
									mMediaServer.setFriendlyName(mNewValueForServer
											.toString());
									SharedPreferences.Editor server_name = mSharedPreferences
											.edit();
									server_name.putString(SERVER_NAME,
											mNewValueForServer.toString());
									server_name.commit();
									mMediaServer.announce();
								}
							}).start();

							// The summary is updated at once on the UI thread, without waiting for
							// the rename thread.
							mServerNamePref.setSummary(mNewValueForServer
									.toString());

						} else if (edtInput.getText().toString().trim()
								.equals("")) {
							// Blank input reverts to the watcher's default name and stores the
							// empty marker, so the default is regenerated on later launches.
							new Thread(new Runnable(){
								@Override
								public void run() {
									mMediaServer.byebye();
									mMediaServer
											.setFriendlyName(mTempSaveServerFriendlyName);
									SharedPreferences.Editor server_name = mSharedPreferences
											.edit();
									server_name.putString(SERVER_NAME,"");
									server_name.commit();
									mMediaServer.announce();
								}
							}).start();
							 mServerNamePref.setSummary(mTempSaveServerFriendlyName);
								
						}
					}
				});
		// Cancel and dismiss both restore the box to the stored or live name, because the managed
		// dialog is reused and would otherwise reopen with the abandoned text.
		builder.setNegativeButton(R.string.common_dialog_btn_text_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String savedServerName = "";
						if("".equals(mSharedPreferences.getString(SERVER_NAME, ""))) {
							savedServerName = mMediaServer.getFriendlyName();
						}else {
							savedServerName = mSharedPreferences.getString(SERVER_NAME, "");
						}
						
						edtInput.setText(savedServerName);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				String savedServerName = "";
				if("".equals(mSharedPreferences.getString(SERVER_NAME, ""))) {
					savedServerName = mMediaServer.getFriendlyName();
				}else {
					savedServerName = mSharedPreferences.getString(SERVER_NAME, "");
				}
				
				edtInput.setText(savedServerName);
			}
		});
		Dialog dialog = builder.create();
		// Must run on the created dialog before show, because the window flags are read when the
		// window appears.
		requestInputMethod(dialog);

		((AlertDialog) dialog).show();
		return dialog;
	}

	/**
	 * Same flow as the server dialog, but it edits the renderer and PlAYER_NAME, and its fallback
	 * name appends an address.
	 */
	protected Dialog createPlayerNameModifyDialog(Context context) {
		mTempSavePlayerFriendlyName = "";

		LayoutInflater factory = LayoutInflater.from(SettingActivity.this);
		final View textEntryView = factory.inflate(R.layout.device_name_dialog,
				null);
		final EditText edtInput = (EditText) textEntryView.findViewById(R.id.edtInput);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TextWatcher mTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {

				if (edtInput.getText().toString().trim().equals("")) {
					WifiManager wifiManager = (WifiManager) DlnaApplication
							.getDlnaApplicationContext().getSystemService(
									Context.WIFI_SERVICE);
					int ipAddr = wifiManager.getConnectionInfo().getIpAddress(); 
					/** 获取本地手机的Ip地址 **/
					String IpStr = Util.intToIp(ipAddr);

					String phoneDevName = android.os.SystemProperties
							.get("ro.product.name");
					if(phoneDevName == null) {
						phoneDevName = DlnaApplication.getDlnaApplicationContext().getResources()
	                        .getString(R.string.default_server_name_prefix);
					}
					
					// Hotspot state is read through reflection on isWifiApEnabled; any reflection
					// failure is only logged and leaves the flag false, so the Wi-Fi client
					// address is used.
					boolean mAPFlag = false;
					try {
						Class<?> localClass = Class
								.forName("android.net.wifi.WifiManager");
						Method mMethod = localClass.getMethod("isWifiApEnabled");
						WifiManager mWiFiManager = (WifiManager) DlnaApplication.getDlnaApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						// The null argument list invokes the no-argument method; the Boolean
						// result is unboxed.
						mAPFlag = ((Boolean) mMethod.invoke(mWiFiManager, null))
								.booleanValue();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

					// With the hotspot on, Util.getWiFiHostAddress() is preferred. An
					// empty or null result falls back to the connection info address.
					if (mAPFlag) {
						String firstIPAddr = Util.getWiFiHostAddress();
						
						if (firstIPAddr != null && firstIPAddr.length() > 0) {
							
							mTempSavePlayerFriendlyName = phoneDevName + " (" + firstIPAddr + ")";
						}else{
							mTempSavePlayerFriendlyName = phoneDevName + " (" + IpStr + ")";
						}
					} else {
						mTempSavePlayerFriendlyName = phoneDevName + " (" + IpStr + ")";
					}

					edtInput.setHint(mTempSavePlayerFriendlyName);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		};
		edtInput.addTextChangedListener(mTextWatcher);

		// Pre-fills with the renderer's live name; unlike the server dialog, no stored value is
		// consulted.
		edtInput.setText(mMediaRenderer.getFriendlyName());
		builder.setCancelable(true);
		builder.setTitle(R.string.setting_myplayer_name_title);

		builder.setView(textEntryView);
		builder.setPositiveButton(R.string.common_dialog_btn_text_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A blank input, or one equal to the current renderer name after trimming,
						// skips this branch, as in the server dialog.
						if (!edtInput.getText().toString().trim().equals("")
								&& !edtInput.getText().toString().trim()
										.equals(mMediaRenderer.getFriendlyName())) {
							mNewValueForPlayer = edtInput.getText();
							new Thread(new Runnable(){
								@Override
								public void run() {
									mMediaRenderer.byebye();
									mMediaRenderer.setFriendlyName(mNewValueForPlayer
											.toString());
									SharedPreferences.Editor server_name = mSharedPreferences
											.edit();
									server_name.putString(PlAYER_NAME,
											mNewValueForPlayer.toString());
									server_name.commit();
									mMediaRenderer.announce();
								}
							}).start();

							// mPlayerNamePref is written here without being assigned anywhere in
							// this class.
							mPlayerNamePref.setSummary(mNewValueForPlayer.toString());
						} else if (edtInput.getText().toString().trim()
								.equals("")) {
							new Thread(new Runnable(){
								@Override
								public void run() {
									mMediaRenderer.byebye();
									mMediaRenderer
											.setFriendlyName(mTempSavePlayerFriendlyName);
									SharedPreferences.Editor server_name = mSharedPreferences
											.edit();
									server_name.putString(PlAYER_NAME,
											"");
									server_name.commit();
									mMediaRenderer.announce();
								}
							}).start();
							mPlayerNamePref.setSummary(mTempSavePlayerFriendlyName);
						}
					}
				});
		// Resets the box to the live renderer name so the reused dialog reopens with it.
		builder.setNegativeButton(R.string.common_dialog_btn_text_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						edtInput.setText(mMediaRenderer.getFriendlyName());
					}
				});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				edtInput.setText(mMediaRenderer.getFriendlyName());
			}
		});
		Dialog dialog = builder.create();
		requestInputMethod(dialog);

		((AlertDialog) dialog).show();
		return dialog;
	}

	/**
	 * Forces the soft keyboard open when the dialog appears, and pans the window rather than
	 * resizing it, so the input stays visible.
	 */
	private void requestInputMethod(Dialog dialog) {
		// 调用系统的软键盘
		Window window = dialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
}
