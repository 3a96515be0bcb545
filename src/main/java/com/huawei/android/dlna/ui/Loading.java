/*
 * Splash activity that checks for Wi-Fi or a hotspot, runs startup work on a background thread,
 * and then opens the guide or the main screen. When onResume finds a network, it starts
 * LoadingInitThread one second later. Otherwise the Wi-Fi dialog lets the user continue anyway,
 * open settings or quit. The thread reports progress and may post ROAMING to mHandler, then waits
 * until a roaming dialog button sets WIFI_ROAMING_FLAG. After that it scans media, starts the DLNA
 * service and posts SUCCESS, and the handler picks the next activity on the main thread and
 * finishes this one. WIFI_STATE, WIFI_ROAMING_FLAG and UsedGuide_Flag are shared between the main
 * thread and the init thread.
 */
package com.huawei.android.dlna.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.localfileshare.XMLManager;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.NotificationActivity;
import com.huawei.android.dlna.util.Util;
import com.huawei.android.dlna.wifi.WifiStateManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.cybergarage.upnp.std.av.server.directory.mediastore.AudioDatabaseDirectory;
import org.cybergarage.upnp.std.av.server.directory.mediastore.PhotoDatabaseDirectory;
import org.cybergarage.upnp.std.av.server.directory.mediastore.VideoDatabaseDirectory;

/**
 *         <p>
 *         <b>Description: Loading screen shown while the DLNA service starts</b>
 *         </p>
 */
public class Loading extends Activity {
	/**
	 * Final progress value, set on SUCCESS after the init thread's steps of 20, 25, 30, 60 and 90.
	 */
	private static final int CPU_FREE = 100;

	/**
	 * Message codes the init thread posts to mHandler, so that dialogs and navigation run on the
	 * main thread.
	 */
	private static final int SUCCESS = 1;
	private static final int ROAMING = 2;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int WIFI_DIALOG = 5485;
	private static final int ROAMING_DIALOG = 6578;

	/**
	 * True once an init thread has been started or is about to be; guards onResume and the
	 * dialog's continue button against starting a second one.
	 */
	private boolean WIFI_STATE = false;
	/**
	 * Set when the roaming question is settled, either because no dialog was needed or by a dialog
	 * button; the init thread waits on it.
	 */
	private boolean WIFI_ROAMING_FLAG = false;
	/**
	 * Whether to show the usage guide; overwritten from the UsedGuide_state preference (default
	 * true) by the init thread before SUCCESS is posted.
	 */
	private boolean UsedGuide_Flag = true;

	private ProgressBar mProgressBar;
	private FileManager mFilemanager = new FileManager();
	private DisplayMetrics mDisplayMetrics = null;
	private float mDensity;
	/**
	 * True only when display density is exactly 1.0; such screens skip the guide unless the device
	 * is a tablet.
	 */
	private boolean isHVGA = false;
	public static final int mNowSDK_VERSION = android.os.Build.VERSION.SDK_INT;
	public static final int HONEYCOMB_VERSION = 11;
	public static final int ICS_VERSION = 14;
	private WifiManager mWiFiManager;
	/**
	 * Result of the last reflective isWifiApEnabled query; it keeps its previous value if that
	 * query throws.
	 */
	private boolean mAPFlag = false;
	
	/**
	 * Process-wide media directories, reached through the static accessors below.
	 */
	private static PhotoDatabaseDirectory photoDir = null;
	private static VideoDatabaseDirectory videoDir = null;
	private static AudioDatabaseDirectory audioDir = null;

	public static PhotoDatabaseDirectory getPhotoDir() {
		return photoDir;
	}

	public static void setPhotoDir(PhotoDatabaseDirectory photoDirectory) {
		photoDir = photoDirectory;
	}

	public static VideoDatabaseDirectory getVideoDir() {
		return videoDir;
	}

	public static void setVideoDir(VideoDatabaseDirectory videoDirectory) {
		videoDir = videoDirectory;
	}

	public static AudioDatabaseDirectory getAudioDir() {
		return audioDir;
	}

	public static void setAudioDir(AudioDatabaseDirectory audioDirectory) {
		audioDir = audioDirectory;
	}

	/**
	 * Runs on the main thread. SUCCESS opens the guide when UsedGuide_Flag holds and the device is
	 * a tablet or not HVGA; otherwise it opens the main activity. Each target comes in a tablet or
	 * phone variant. Example: a phone with density 1.0 and the flag true goes straight to
	 * MainActivity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				setLoadingProgress(CPU_FREE);
				if (UsedGuide_Flag && Util.isTablet(Loading.this)
						|| UsedGuide_Flag && !isHVGA) {
					if (Util.isTablet(Loading.this)) {
						Intent mIntent = new Intent(Loading.this,
								UsedGuide_Table.class);
						startActivity(mIntent);
					} else {
						Intent mIntent = new Intent(Loading.this,
								UsedGuide_Phone.class);
						startActivity(mIntent);
					}
				} else {
					if (Util.isTablet(Loading.this)) {
						Intent mIntent = new Intent(Loading.this,
								MainActivity_Table.class);
						startActivity(mIntent);
					} else {
						Intent mIntent = new Intent(Loading.this,
								MainActivity.class);
						startActivity(mIntent);
					}
				}
				// Finished so that the splash is not left in the back stack under the next screen.
				Loading.this.finish();
				break;
			case ROAMING:
				showWifiRoamingDialog();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the platform rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mDensity = mDisplayMetrics.density;

		// Exact float comparison, so only density 1.0 counts as HVGA.
		if (mDensity == 1.0)
			isHVGA = true;

		GlobalVariables.setDisplayMetrix(Loading.this);

		setContentView(R.layout.loading_view);
		init();
	}

	private void init() {
		mProgressBar = (ProgressBar) findViewById(R.id.loading_ProgressBar);
		// getNetworkState uses this manager and onResume calls it right after, so it has to be
		// fetched here in onCreate.
		mWiFiManager = (WifiManager) DlnaApplication.getDlnaApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			moveTaskToBack(true);
			Util.showNotification(this, NotificationActivity.class,
					R.drawable.small_dlna_icon,
					R.string.mainactivity_notification_text,
					R.string.mainactivity_notification_title,
					R.string.mainactivity_notification_content);
			break;
		default:
			super.onKeyUp(keyCode, event);
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// WIFI_STATE is set where an init thread is started, so a later resume starts no other.
		if (WIFI_STATE) {
			return;
		}
		// Progress 5 is set on each resume that has no thread started yet, and 10 once a network
		// is confirmed.
		setLoadingProgress(5);
		if (getNetworkState()) {
			WIFI_STATE = true;
			setLoadingProgress(10);
			
			// The init thread starts one second after resume.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Thread mInitThread = new LoadingInitThread();
					mInitThread.setName("LoadingInitThread");
					mInitThread.start();
				}
			}, 1000);
		}
		else {
			// The dialog's buttons decide whether the thread starts without a network.
			showWifiLostDialog();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With a network present, this marks the app as not running. Unless it is exiting, a
		// notification follows 500 ms later if APP_RUNNING_FLAG is still false by then.
		if (getNetworkState()) {
			GlobalVariables.setAPP_RUNNING_FLAG(false);
			if (!GlobalVariables.isAPP_EXIT_FLAG()) {
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!GlobalVariables.isAPP_RUNNING_FLAG()) {
							Util.showNotification(Loading.this, NotificationActivity.class,
									R.drawable.small_dlna_icon,
									R.string.mainactivity_notification_text,
									R.string.mainactivity_notification_title,
									R.string.mainactivity_notification_content);
						}
					}
				}, 500);

			}
		}
	}

	/** Connected to Wi-Fi, or acting as a Wi-Fi hotspot (checked via reflection). */
	private boolean getNetworkState() {
		// mAPFlag is a field so that the init thread can read the hotspot result of this same
		// call.
		boolean mWifiState = Util.checkWifiState();
		
	
	    // isWifiApEnabled is called via reflection. Any failure is printed and leaves mAPFlag
	    // unchanged, so the result then rests on the Wi-Fi check.
	    try {
	    	Class<?> WiFi = Class.forName("android.net.wifi.WifiManager");
	    	Method method = WiFi.getMethod("isWifiApEnabled");
	    	mAPFlag = (Boolean) method.invoke(mWiFiManager);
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
		return mWifiState || mAPFlag;
	}

	private void showWifiLostDialog() {
		showDialog(WIFI_DIALOG);
	}

	private void showWifiRoamingDialog() {
		// The SSID travels in the args bundle that onCreateDialog reads to build the message.
		WifiStateManager mWifiStateManager = WifiStateManager.getInstance();
		String mWifi_SSID = mWifiStateManager.getConnectedWifiNameBySSID();
		Bundle bundle = new Bundle();
		bundle.putString("mWifi_SSID", mWifi_SSID);
		showDialog(ROAMING_DIALOG, bundle);
	}

	public void setLoadingProgress(int progressValue) {
		// The null check covers calls made before init has found the bar; this is called from the
		// init thread as well as the main thread.
		if (mProgressBar != null) {
			mProgressBar.setProgress(progressValue);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Both dialogs end the activity when cancelled, and touching outside does not cancel them,
		// so only the back key does.
		AlertDialog.Builder builder = null;
		Dialog alertDialog = null;
		switch (id) {
		case WIFI_DIALOG:
			builder = new AlertDialog.Builder(this)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Loading.this.finish();
						}
					})
					.setTitle(R.string.common_dialog_title_text_tip)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							String.format(
									getResources().getString(
											R.string.loading_dialog_message),
									getResources().getString(
											R.string.app_name)))
					.setPositiveButton(R.string.loading_dialog_go_on,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// A resume that found a network meanwhile has started the
									// init thread already.
									if (WIFI_STATE) {
										return;
									}
									// Continuing without a network reads the XML first, then
									// starts the thread at progress 10 with no one-second delay.
									WIFI_STATE = true;
									XMLManager xmlManager = new XMLManager();
									xmlManager.readXML();
									setLoadingProgress(10);
									Thread mInitThread = new LoadingInitThread();
									mInitThread.setName("LoadingInitThread");
									mInitThread.start();
								}
							})
					.setNeutralButton(R.string.loading_dialog_setting,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// Opens the system Wi-Fi settings in a new task; on return,
									// onResume checks the network again because WIFI_STATE is
									// still false.
									Intent intent = new Intent(
											"android.settings.WIFI_SETTINGS");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.loading_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Loading.this.finish();
								}
							});

			break;
		case ROAMING_DIALOG:
			builder = new AlertDialog.Builder(this)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Loading.this.finish();
						}
					})
					.setTitle(R.string.common_dialog_title_text_tip)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							String.format(getResources().getString(
									R.string.wifi_change_dlg_msg_roaming),
									args.getString("mWifi_SSID")))
					.setPositiveButton(R.string.common_dialog_btn_text_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// Yes turns the server off by storing server_on_off as false,
									// then releases the waiting init thread.
									SharedPreferences mSharedPreferences = PreferenceManager
											.getDefaultSharedPreferences(Loading.this);
									SharedPreferences.Editor editor_isstop = mSharedPreferences
											.edit();
									editor_isstop.putBoolean("server_on_off",
											false);
									editor_isstop.commit();
									WIFI_ROAMING_FLAG = true;
								}
							})
					.setNegativeButton(R.string.common_dialog_btn_text_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// No keeps the stored setting and only releases the thread.
									WIFI_ROAMING_FLAG = true;
								}
							});

			break;
		default:
			return super.onCreateDialog(id, args);
		}

		if (null != builder) {
			alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
		} else {
			this.finish();
		}

		return alertDialog;
	}

	/**
	 * Startup work kept off the main thread; anything touching dialogs or navigation goes through
	 * mHandler.
	 */
	class LoadingInitThread extends Thread {
		@Override
		public void run() {
			super.run();
			setLoadingProgress(20);
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Loading.this);
			GlobalVariables.setCTT_MODE(getResources().getBoolean(R.bool.CTT_Mode));
			// Read here, before SUCCESS is posted, so the handler sees the stored choice.
			UsedGuide_Flag = mSharedPreferences.getBoolean("UsedGuide_state", true);
			setLoadingProgress(25);

			// Polls every 100 ms until WIFI_STATE is true; both places that start this thread set
			// it first.
			while (!WIFI_STATE) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Roaming requires four things: a non-empty stored BSSID that differs from the current
			// one, the server switched on, and the device not acting as a hotspot. Example: on a
			// first run the stored value is "", so no dialog appears and the flag is set directly.
			String WIFI_LAST_BSSID = mSharedPreferences.getString("wifi_bssid", "");
			WifiStateManager mWifiStateManager = WifiStateManager.getInstance();
			String WIFI_NOW_BSSID = mWifiStateManager.getConnectedWifiNameByBSSID();
			boolean DMS_STATE = mSharedPreferences.getBoolean("server_on_off", true);
			// getNetworkState also refreshes mAPFlag, which the next condition reads.
			if (DMS_STATE && getNetworkState()) {
				if (!WIFI_LAST_BSSID.equals(WIFI_NOW_BSSID)
						&& !WIFI_LAST_BSSID.equals("") && !mAPFlag) {
					mHandler.sendEmptyMessage(ROAMING);
				} else {
					WIFI_ROAMING_FLAG = true;
				}
			} else {
				WIFI_ROAMING_FLAG = true;
			}
			setLoadingProgress(30);

			// Blocks until the roaming dialog gets an answer. Every other path above has already
			// set the flag. Cancelling the dialog finishes the activity and ends the thread.
			while (!WIFI_ROAMING_FLAG) {
				if (isFinishing()) {
					return;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			setLoadingProgress(60);
			// The scan and service start come only after roaming is settled, so a Yes answer has
			// already stored server_on_off as false.
			mFilemanager.scanMediaDB();
			
			DLNAServiceManager.startDLNAService(true);
			DLNAServiceManager.startFileObserver();		
			setLoadingProgress(90);
			
			// SUCCESS is posted only while this activity is on top of the task; if the user has
			// left, no next screen opens.
			if (PresentActivity().equals("com.huawei.android.dlna.ui.Loading")) {
				mHandler.sendEmptyMessage(SUCCESS);
			}
		}
	}

	/** Class name of the activity on top of the current task. */
	private String PresentActivity() {
		// getRunningTasks(1) returns the front task, and its top activity's class name is what the
		// caller compares against this class's name.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > rti = am.getRunningTasks(1);
		ComponentName cn = (rti.get(0)).topActivity;
		return cn.getClassName();
	}
}
