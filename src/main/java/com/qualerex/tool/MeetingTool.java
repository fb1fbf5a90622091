/*
 * Bridges Android system events and device settings to a native meeting engine. The constructor
 * stores the helper and runs init. init appends the helper's OEM key to each instance action
 * string and reads /system/box.ini; a non-empty boxLoginID marks the device as a CloudBox, which
 * switches the audio stream from voice call to music and turns on automatic network time. Each
 * watch method registers its receiver or listener at most once, and the callbacks call the native
 * methods, most of them only after the native-library flag is set. Volume, logging and
 * plugin-install helpers share that stream type and flag, which are written under a lock on the
 * TAG string.
 */
package com.qualerex.tool;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class MeetingTool {
	// Serves as the log tag and also as the monitor for every synchronized block here. Because it
	// is an interned string literal, any other code locking the same literal shares this lock.
	private static final String TAG = "MeetingTool";

	// javaLog passes each level's ordinal to native code (DEBUG 0 through CRIT 4), so reordering
	// these constants changes the numbers the engine receives.
	public static enum LOG_LEVEL {
		DEBUG, // 调试日志
		INFO, // 信息日志
		WARN, // 警告日志
		ERR, // 一般错误日志
		CRIT, // 严重错误日志
	}

	// init runs inside the constructor, so the helper must already supply an app context and an
	// OEM key when this object is created.
	protected MeetingTool(BaseHelper baseHelper) {
		mBaseHelper = baseHelper;
		init();
	}

	private void init() {

		// Each action gets the OEM key appended. For example, key "abc" turns the stop action into
		// "MeetingTool.ACTION_STOP_MEETING_abc", replacing the bare prefix from the field
		// initializer.
		ACTION_RESTART_MEETING = new StringBuilder(
				"MeetingTool.ACTION_RESTART_MEETING_").append(
				mBaseHelper.GetOemKey()).toString();
		ACTION_START_MEETING = new StringBuilder(
				"MeetingTool.ACTION_START_MEETING_")
				.append(mBaseHelper.GetOemKey()).toString();
		ACTION_MEETING_RSP = new StringBuilder(
				"MeetingTool.ACTION_START_MEETING_RSP_").append(
				mBaseHelper.GetOemKey()).toString();
		ACTION_STOP_MEETING = new StringBuilder(
				"MeetingTool.ACTION_STOP_MEETING_")
				.append(mBaseHelper.GetOemKey()).toString();
		ACTION_MONITOR = new StringBuilder("MeetingMonitor.ACTION_MONITOR_")
				.append(mBaseHelper.GetOemKey()).toString();
		ACTION_MONITOR_RSP = new StringBuilder(
				"MeetingMonitor.ACTION_MONITOR_RSP_").append(
				mBaseHelper.GetOemKey()).toString();
		ACTION_MEETING_LOGGING = new StringBuilder(
				"MeetingMonitor.ACTION_MEETING_LOGGING_").append(
				mBaseHelper.GetOemKey()).toString();
		ACTION_MEETING_RUNNING = new StringBuilder(
				"MeetingMonitor.ACTION_MEETING_RUNNING_").append(
				mBaseHelper.GetOemKey()).toString();
		ACTION_MEETING_END = new StringBuilder(
				"MeetingMonitor.ACTION_MEETIiNG_END_")
				.append(mBaseHelper.GetOemKey()).toString();

		// 是否CloudBox设备
		String boxLoginID = "";
		// A missing or unreadable file leaves boxLoginID empty, so the device counts as not a
		// CloudBox. So does an absent key, because getProperty returns null and the following trim
		// throws into the empty catch.
		String configpath = "/system/box.ini";
		try (FileInputStream fis = new FileInputStream(configpath)) {
			Properties properties = new Properties();
			properties.load(fis);
			boxLoginID = properties.getProperty("boxLoginID").trim();
		} catch (Exception e) {

		}

		// Fixes the audio stream for the whole object: STREAM_MUSIC for a CloudBox,
		// STREAM_VOICE_CALL otherwise.
		setBCloudBox(!TextUtils.isEmpty(boxLoginID));
		// CloudBox设置成自动更新网络时间
		if (bCloudBox()) {
			AndroidTool.runCommand("settings put global auto_time 1");
		}
	}

	// MEET_NORMAL, MEET_CRUISER and MEET_CRUISED_1V1 return true. MEET_CRUISED, MEET_NULL and any
	// other value return false.
	public boolean isMeeting(int cruise) {
		if (cruise != MEET_CRUISER && cruise != MEET_NORMAL
				&& cruise != MEET_CRUISED_1V1) {
			return false;
		}
		return true;
	}

	// FLAG_ACTIVITY_NEW_TASK is needed because the app context is not an activity. Returns false
	// if startActivity throws, for example when no activity matches the action.
	private boolean GoSysSeeting() {
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mBaseHelper.GetAppContext().startActivity(intent);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// Tries a vendor-specific Wi-Fi action, then the standard Wi-Fi settings action, then the
	// general settings screen. Returns false whenever both Wi-Fi actions failed, even if the
	// general screen then opened.
	private boolean GoSysWifiSetting() {
		try {
			Intent intent = new Intent(
					"android.settings.sub.WIFI_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mBaseHelper.GetAppContext().startActivity(intent);
		} catch (Exception e) {
			try {
				// 部分手机型号没提供以上action
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mBaseHelper.GetAppContext().startActivity(intent);
			} catch (Exception ex) {
				GoSysSeeting();
				return false;
			}
		}
		return true;
	}
	
	// Follows the same fallback chain as GoSysWifiSetting, with the standard wireless settings
	// screen as the second choice.
	private boolean GoSysWiredSetting() {
		try {
			Intent intent = new Intent(
					"android.settings.sub.WIRED_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mBaseHelper.GetAppContext().startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mBaseHelper.GetAppContext().startActivity(intent);
			} catch (Exception ex) {
				GoSysSeeting();
				return false;
			}
		}
		return true;
	}
	
	private int GetCurrentProcessId() {
		return android.os.Process.myPid();
	}

	private void KillProcess(int pId, int exitCode) {
		android.os.Process.killProcess(pId);
	}

	// Starts the audio plugin's service by explicit component with the Audio.ACTION_AUDIO action.
	// Both a missing plugin package and an exception from starting the service are logged as
	// warnings, never thrown.
	public void resetAudioOutput() {
		Log.d(TAG, "start resetAudioOutput ");
		try {
			Context context = mBaseHelper.GetAppContext();
			Intent serviceIntent = new Intent("Audio.ACTION_AUDIO");
			ComponentName component = new ComponentName(
					"com.qualerex.audioplugin",
					"com.qualerex.audioplugin.AudioPluginService");
			serviceIntent.setComponent(component);
			// The install check comes before startService, so a device without the plugin only
			// logs and returns.
			if (!AndroidTool.checkApkExist(mBaseHelper.GetAppContext(),
					"com.qualerex.audioplugin")) {
				Log.w(TAG, "resetAudioOutput apk not exist!");
				return;
			}
			context.startService(serviceIntent);
		} catch (Exception e) {
			Log.w(TAG, "resetAudioOutput fail ");
		}

	}

	// Streams the asset to dstPath in 8 KB chunks and returns true only when every write and the
	// final flush succeed. Any failure returns false and can leave a partial file at dstPath.
	private boolean copyAsset(Context context, String dstPath, String srcName) {
		InputStream inStream = null;
		FileOutputStream fos = null;
		OutputStream fs = null;
		boolean result = false;
		try {
			int byteread = 0;
			inStream = context.getResources().getAssets().open(srcName);
			fos = new FileOutputStream(dstPath);
			fs = new BufferedOutputStream(fos);
			byte[] buffer = new byte[8192];
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			fs.flush();
			result = true;
		} catch (Exception e) {
		}finally{
			  // Errors from closing are swallowed and do not change result.
			  try {
				  
				  inStream.close();
				  fs.close();
				  fos.close();
			  } catch (Exception e) {
			  }	
				
		}
		

 
		return result;
	}

	// Work runs on a new thread and true is returned at once, so the return value says nothing
	// about the outcome. The thread refreshes the two headset wav files in the app directory, then
	// copies the bundled plugin apk. Unless /system/app already holds a copy with an equal or
	// higher versionCode, it installs the apk with root commands and restarts the plugin service.
	public boolean installAudioPlugin(final Context context) {
		Log.d(TAG, "installAudioPlugin");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String tmpConnectedPath = AndroidTool
							.getAppPath(mBaseHelper.GetAppContext())
							+ "/HeadsetConnected.wav";
					File tmpConnectedFile = new File(tmpConnectedPath);
					// Old copies are deleted first, so a file that exists after copyAsset was
					// written by this run.
					if (tmpConnectedFile.exists()) {
						tmpConnectedFile.delete();
					}
					copyAsset(context, tmpConnectedPath,
							"HeadsetConnected.wav");

					String tmpDisconnectedPath = AndroidTool
							.getAppPath(mBaseHelper.GetAppContext())
							+ "/HeadsetDisconnected.wav";
					File tmpDisconnectedFile = new File(tmpDisconnectedPath);
					if (tmpDisconnectedFile.exists()) {
						tmpDisconnectedFile.delete();
					}
					copyAsset(context, tmpDisconnectedPath,
							"HeadsetDisconnected.wav");

					// The installed system copy is compared with the fresh temporary copy by
					// versionCode. For example, installed 5 and bundled 6 goes on to install,
					// while 6 and 6 returns.
					String dstFilePath = "/system/app/" + PLUGIN_NAME;
					String tmpPath = AndroidTool
							.getAppPath(mBaseHelper.GetAppContext())
							+ "/"
							+ PLUGIN_NAME;
					File tmpFile = new File(tmpPath);
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					if (!copyAsset(context, tmpPath, PLUGIN_NAME))
						return;
					File dstFile = new File(dstFilePath);
					if (!tmpFile.exists())
						return;

					if (dstFile.exists()) {
						PackageManager pm = context.getPackageManager();
						PackageInfo dstInfo = pm.getPackageArchiveInfo(
								dstFilePath, 0);
						PackageInfo tmpInfo = pm.getPackageArchiveInfo(
								tmpFile.getAbsolutePath(), 0);
						if (dstInfo.versionCode >= tmpInfo.versionCode) {
							return;
						}
					}
					// The su commands run in order: open permissions on the temporary apk, remount
					// /system writable, copy it into /system/app, then run pm install -r on the
					// system path with the library path set. Success means suCommand returned 0.
					ArrayList<String> cmds = new ArrayList<String>();
					cmds.add("chmod 777 " + tmpPath);
					cmds.add("mount -o rw,remount /system ");
					cmds.add("cp " + tmpPath + " /system/app");
					cmds.add("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install -r "
							+ dstFilePath);
					boolean result = AndroidTool.suCommand(cmds) == 0;

					// The service restart goes through the helper's MeetingTool, whichever
					// instance the helper returns, rather than through this one.
					if (result)
						mBaseHelper.GetMeetingTool().resetAudioOutput();
					else {
						Log.w(TAG, "installAudioPlugin  fail");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return true;
	}

	// The manager package name comes from MeetingPackageHelper, falling back to com.qualerex.<OEM
	// key>Mgr, and its last dot segment names the folder. For example, com.qualerex.fooMgr gives
	// external storage /fooMgr if that exists; otherwise getDir in the manager's package context
	// gives its app_fooMgr directory. Any exception, such as the package not being installed,
	// falls back to this app's path.
	@SuppressLint("SdCardPath")
	private String getMgrPath() {
		
		try {
			String mgrPackageName = MeetingPackageHelper
					.getMeetingMgrPackageName(mBaseHelper.GetOemKey());
			if (TextUtils.isEmpty(mgrPackageName))
				mgrPackageName = "com.qualerex." + mBaseHelper.GetOemKey()
						+ "Mgr";
			String[] strs = mgrPackageName.split("\\.");
			String mgrAppName = strs[strs.length - 1];
			String mgrPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + mgrAppName;
			File appDir = new File(mgrPath);
			if (appDir.exists())
				return mgrPath;
			Context context = mBaseHelper.GetAppContext().createPackageContext(
					mgrPackageName, Context.CONTEXT_INCLUDE_CODE
							| Context.CONTEXT_IGNORE_SECURITY);
			mgrPath = context.getDir(mgrAppName, Context.MODE_WORLD_WRITEABLE
					| Context.MODE_WORLD_READABLE).getAbsolutePath();
			if (!TextUtils.isEmpty(mgrPath))
				return mgrPath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AndroidTool.getAppPath(mBaseHelper.GetAppContext());
	}

	// Returns the stream chosen by setBCloudBox. All volume methods here read and write this same
	// stream.
	public int getAudioStreanType() {
		return mAudioStreamType;
	}

	private void setAudioStreanType(int audioStreamType) {
		this.mAudioStreamType = audioStreamType;
	}

	public boolean bCloudBox() {
		return mBCloudBox;
	}

	// Sets the flag and the matching stream type under the TAG lock. The max and current volumes
	// are read only for the debug log.
	private void setBCloudBox(boolean bBox) {
		synchronized (TAG) {
			mBCloudBox = bBox;
			int audioStreamType = 0;
			if (bBox)
				audioStreamType = AudioManager.STREAM_MUSIC;
			else
				audioStreamType = AudioManager.STREAM_VOICE_CALL;

			setAudioStreanType(audioStreamType);

			Context context = mBaseHelper.GetAppContext();
			AudioManager am = ((AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE));
			int maxVolume = am.getStreamMaxVolume(audioStreamType);
			int volume = am.getStreamVolume(audioStreamType);
			Log.d(TAG, "setBCloudBox audioStreanType:" + audioStreamType
					+ "  maxVolume:" + maxVolume + "  volume:" + volume);
		}
	}

	// Clamps the requested level into 0..max of the current stream; with max 15, 20 becomes 15 and
	// -3 becomes 0. showUi adds FLAG_SHOW_UI so the system volume panel appears. The native
	// updateEngVolume is called only after the system level has been set.
	public void setStreamVolume(int volume, boolean showUi) {
		Context context = mBaseHelper.GetAppContext();
		AudioManager am = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
		int maxVolume = am.getStreamMaxVolume(mAudioStreamType);
		volume = volume > maxVolume ? maxVolume : volume;
		volume = volume < 0 ? 0 : volume;
		int flag = showUi ? AudioManager.FLAG_SHOW_UI : 0;
		am.setStreamVolume(mAudioStreamType, volume, flag);
		Log.d(TAG, "setStreamVolume volume:" + volume + "  showUi:" + showUi);

		updateEngVolume();
	}

	private int getStreamVolume() {
		Context context = mBaseHelper.GetAppContext();
		AudioManager am = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
		return am.getStreamVolume(mAudioStreamType);
	}

	private int getStreamMaxVolume() {
		Context context = mBaseHelper.GetAppContext();
		AudioManager am = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
		return am.getStreamMaxVolume(mAudioStreamType);
	}

	// Broadcasts the static ACTION_WEBSVR_CHANGED action, which, unlike the instance actions,
	// carries no OEM suffix.
	private void onWebSvrChanged() {
		Intent intent = new Intent(ACTION_WEBSVR_CHANGED);
		mBaseHelper.GetAppContext().sendBroadcast(intent);
	}

	public float screenDpi() {
		return AndroidTool.screenDpi(mBaseHelper.GetAppContext());
	}

	public float screenScale() {
		return AndroidTool.screenScale(mBaseHelper.GetAppContext());
	}



	// Runs top on a background thread, limited to 10 entries and one iteration with a one-second
	// delay, so the caller does not block. The output goes through javaLog at WARN, which drops it
	// while the native libraries are not loaded.
	private void logTopProcess() {
		new Thread(new Runnable() {
			public void run() {
				String str = AndroidTool.execCommand("top -m 10 -n 1 -d 1");
				javaLog(LOG_LEVEL.WARN,
						new StringBuilder("current top process:").append(str)
								.toString());
			}
		}).start();
	}

	// 处理USB在线状态的变化
	private class UsbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// resetAudioOutput runs on every USB attach or detach, even before the native
			// libraries load. Only the native notification waits for the flag.
			resetAudioOutput();
			if(isMeetLibsLoad())
			   usbDeviceChanged();
		}
	}

	// Read under the same TAG lock as the write in meetLibsLoad, so receiver threads see the
	// latest value.
	public boolean isMeetLibsLoad() {
		synchronized (TAG) {
			return mMeetLibsLoad;
		}
	}

	private void meetLibsLoad(boolean success) {
		synchronized (TAG) {
			mMeetLibsLoad = success;
		}
	}

	private UsbReceiver mUsbReceiver = null;

	// The null check means repeated calls register just one receiver. The receiver is registered
	// on the app context, not on an activity.
	private void watchUsb() {
		if (mUsbReceiver != null)
			return;
		Context context = mBaseHelper.GetAppContext();
		mUsbReceiver = new UsbReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		context.registerReceiver(mUsbReceiver, filter);
	}

	// 处理存储设备信息的变化
	private class HDInfoChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(isMeetLibsLoad())
			   hdInfoChanged();
		}
	}

	private HDInfoChangeReceiver mHDInfoChangeReceiver = null;

	// Unmount, mount, removal and scan-finished broadcasts all map to one native hdInfoChanged
	// call that carries no detail.
	private void watchHDInfo() {
		if (mHDInfoChangeReceiver != null)
			return;
		Context context = mBaseHelper.GetAppContext();
		mHDInfoChangeReceiver = new HDInfoChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
		filter.addAction("android.intent.action.MEDIA_MOUNTED");
		filter.addAction("android.intent.action.MEDIA_REMOVED");
		filter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
		context.registerReceiver(mHDInfoChangeReceiver, filter);
	}

	// 监听屏幕开关
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen changes reach native code only on a CloudBox with the libraries loaded; other
			// devices ignore them.
			if (!isMeetLibsLoad()) {
				return;
			}

			if (!bCloudBox()) {
				return;
			}

			String action = intent.getAction();
			if ("android.intent.action.SCREEN_OFF".equals(action)) {
				screenStateChanged(false);
			} else if ("android.intent.action.SCREEN_ON".equals(action)) {
				screenStateChanged(true);
			}
		}
	}

	private ScreenReceiver mScreenReceiver = null;

	private void watchScreenState() {
		if (mScreenReceiver != null)
			return;
		Context context = mBaseHelper.GetAppContext();
		mScreenReceiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		context.registerReceiver(mScreenReceiver, filter);
	}

	// 监听网络状态
	private class NetChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The network type is logged on every connectivity change, but the native call waits
			// for the library flag.
			String networkTypeStr = AndroidTool
					.getNetworkTypeStr(mBaseHelper.GetAppContext());
			Log.d(TAG, new StringBuilder("NetChangeReceiver  ").append(
					networkTypeStr).toString());
			if (isMeetLibsLoad())
				networkChanged();
		}
	}

	private NetChangeReceiver mNetChangeReceiver = null;

	private void watchNetwork() {
		if (mNetChangeReceiver != null)
			return;
		Context context = mBaseHelper.GetAppContext();
		mNetChangeReceiver = new NetChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(mNetChangeReceiver, filter);
	}
	// Returns true only for an enabled adapter whose headset profile is STATE_CONNECTED. A missing
	// adapter, a disabled adapter or any exception gives false.
	@SuppressLint("NewApi")
	private boolean isBluetoothHeadsetConnect() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null)
				return false;
			if (!adapter.isEnabled())
				return false;
			int headsetState = adapter
					.getProfileConnectionState(BluetoothProfile.HEADSET);
			if (headsetState == BluetoothProfile.STATE_CONNECTED)
				return true;
		} catch (Exception e) {
		}

		return false;
	}

	// 处理蓝牙耳麦的插拔事件
	private class BluetoothHeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "BluetoothHeadsetReceiver : " + action);

			// Only STATE_CONNECTED and STATE_DISCONNECTED act; intermediate states change nothing.
			// Unlike most receivers here, this one calls native code without checking the library
			// flag.
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
					.equals(action)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
						BluetoothHeadset.STATE_DISCONNECTED);
				if (state == BluetoothHeadset.STATE_CONNECTED) {
					mHasConnectedBT = true;
					bluetoothHeadsetChanged(true);
				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
					mHasConnectedBT = false;
					bluetoothHeadsetChanged(false);
				}
			}
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// 未收到过耳机连接广播时，按ACL断开处理
				if(!mHasConnectedBT )
				   bluetoothHeadsetChanged(false);
			}

		}
	}

	private BluetoothHeadsetReceiver mBluetoothHeadsetReceiver = null;
	// Set on a profile connect and cleared on a profile disconnect. While it is true, ACL
	// disconnects do not notify native code.
	private boolean mHasConnectedBT = false;

	@SuppressLint("InlinedApi")
	private void watchBluetoothHeadset() {
		if (mBluetoothHeadsetReceiver != null)
			return;
		try {
			Log.d(TAG, "watchBluetoothHeadset  mBluetoothHeadsetReceiver");
			Context context = mBaseHelper.GetAppContext();
			mBluetoothHeadsetReceiver = new BluetoothHeadsetReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			// SCO audio state updates reach onReceive, but no branch matches them, so they are
			// only logged.
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			context.registerReceiver(mBluetoothHeadsetReceiver, filter);
		} catch (Exception e) {
		}

	}

	// 处理有线耳机的插拔事件
	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A "state" extra of 1 means plugged in, a "microphone" extra of 1 that the headset has a
			// microphone. hasMicrophone stays false when the extra is absent.
			if (intent.hasExtra("state") && isMeetLibsLoad()) {
				javaLog(LOG_LEVEL.DEBUG,
						new StringBuilder("HeadsetReceiver :").append(
								intent.getIntExtra("state", 0)).toString());
				boolean hasMicrophone = false;
				if (intent.hasExtra("microphone"))
					hasMicrophone = intent.getIntExtra("microphone",
							0) == 1;
				// A state of 1 reports plugged in; 0 or any other value reports unplugged.
				headsetChanged(
						intent.getIntExtra("state", 0) == 1,
						hasMicrophone);
			}
		}
	}

	private HeadsetReceiver mHeadsetReceiver = null;

	private void watchHeadset() {
		if (mHeadsetReceiver != null)
			return;
		Context context = mBaseHelper.GetAppContext();
		mHeadsetReceiver = new HeadsetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		context.registerReceiver(mHeadsetReceiver, filter);
	}

	// 处理电话的挂断，响铃，接通
	private class PhoneCallStateListener extends PhoneStateListener {
		/**
		 * The caller number is passed only while ringing; idle and off-hook send an empty string.
		 * Other states are dropped, and no library-flag check precedes the native call.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				phoneCallStateChanged(state, "");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				phoneCallStateChanged(state, incomingNumber);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				phoneCallStateChanged(state, "");
				break;
			default:
			}
		}
	}

	private PhoneCallStateListener mPhoneCallStateListener = null;

	// tm.listen is posted to mMainHandler, so it runs on the looper of the thread that constructed
	// this object. The outer null check stops later calls only after that registration has run.
	private void watchPhoneCallState() {
		if (mPhoneCallStateListener != null)
			return;
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mPhoneCallStateListener != null) // a second watch posted before this ran
					return;
				Context context = mBaseHelper.GetAppContext();
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				mPhoneCallStateListener = new PhoneCallStateListener();
				tm.listen(mPhoneCallStateListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			}
		});
	}

	// The receivers here run on the main thread, and they call these native hooks. Most of them
	// first check isMeetLibsLoad.
	private native void usbDeviceChanged();

	private native void hdInfoChanged();

	private native void screenStateChanged(boolean on);

	private native void networkChanged();

	private native void bluetoothHeadsetChanged(boolean on);

	private native void headsetChanged(boolean on, boolean hasMicrophone);

	private native void phoneCallStateChanged(int state, String number);

	public native void updateEngVolume();

	// Calling a native method before its library is loaded throws UnsatisfiedLinkError, so
	// messages are dropped until the flag is set. The flag is checked under the lock, but the
	// native call runs outside it.
	public void javaLog(LOG_LEVEL logLevel, String log) {
		synchronized (TAG) {
			if (!mMeetLibsLoad)
				return;
		}

		javaLog(logLevel.ordinal(), log);
	}

	private native void javaLog(int logLevel, String log);

	private BaseHelper mBaseHelper = null;

	// init overwrites each of these with the prefix plus the OEM key, so after construction
	// callers see the suffixed form.
	public String ACTION_RESTART_MEETING = "MeetingTool.ACTION_RESTART_MEETING_";
	public String ACTION_START_MEETING = "MeetingTool.ACTION_START_MEETING_";
	public String ACTION_MEETING_RSP = "MeetingTool.ACTION_START_MEETING_RSP_";
	public String ACTION_STOP_MEETING = "MeetingTool.ACTION_STOP_MEETING_";
	public String ACTION_MONITOR = "MeetingMonitor.ACTION_MONITOR_";
	public String ACTION_MONITOR_RSP = "MeetingMonitor.ACTION_MONITOR_RSP_";
	public String ACTION_MEETING_LOGGING = "MeetingMonitor.ACTION_MEETING_LOGGING_";
	public String ACTION_MEETING_RUNNING = "MeetingMonitor.ACTION_MEETING_RUNNING_";
	public String ACTION_MEETING_END = "MeetingMonitor.ACTION_MEETIiNG_END_";
	// These static actions carry no OEM suffix, so every OEM key uses the same strings.
	public static final String ACTION_SUBMEETINGMODE_CHANFED = "MeetingTool.ACTION_SUBMEETINGMODE_CHANFED";
	public static final String ACTION_WEBSVR_CHANGED = "MeetingTool.ACTION_WEBSVR_CHANGED";
	public static final String KEYCODE_QUALEREX_SWITCH_CAMERA = "keycode_qualerex_switch_camera";
	public static final String KEYCODE_QUALEREX_HOME = "keycode_qualerex_home";
	public static final String KEYCODE_QUALEREX_RECENT = "keycode_qualerex_recent";

	public static final String MEETING_PERMISSION = "com.meeting";

	public static final String PARAM_CRMT = "crmt"; // 会议类型
	public static final String PARAM_CRUISE = "CRUISE"; // 巡游类型
	public static final String PARAM_OLDCRUISE = "OLDCRUISE"; // 旧会议巡游类型
	public static final String PARAM_PACKAGENAME = "PACKAGENAME"; // 调用户的app包名

	public static final int MEET_NULL = -1;
	public static final int MEET_NORMAL = 0;
	public static final int MEET_CRUISER = 1;
	public static final int MEET_CRUISED = 2;
	public static final int MEET_CRUISED_1V1 = 3;

	// setBCloudBox replaces this in init, so the default holds only during construction.
	private int mAudioStreamType = AudioManager.STREAM_VOICE_CALL; // 默认类型

	private boolean mBCloudBox = false;

	// Written only through meetLibsLoad. While it is false, javaLog and most receivers skip their
	// native calls.
	private boolean mMeetLibsLoad = false;
	
    // The no-argument Handler binds to the constructing thread's looper when the field is
    // initialised. If that thread has no looper, construction throws.
    private Handler mMainHandler = new Handler();

	// Names the bundled asset, the temporary copy in the app path and the target file under
	// /system/app.
	private static final String PLUGIN_NAME = "AudioPlugin.apk";
}
