/*
 * Runs MeetingTool under Robolectric the way the native engine would, calling its methods by
 * reflection. It checks both the Android side effects and the calls the tool makes into the
 * engine, which EngineRecord collects in order. Each test starts with an empty record and a tool
 * built by BaseHelper for the QUALEREX key. Much depends on meetLibsLoad(true): before it, device
 * events and log lines do not reach the engine.
 */
package com.qualerex.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qualerex.stubs.EngineRecord;
import com.qualerex.stubs.EngineRecord.Call;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MeetingToolTest {
    private Application app;
    private MeetingTool tool;

    @Before
    public void setUp() {
        // The record is static and outlives a test, so it is emptied first to keep calls from
        // earlier tests out of the counts asserted here.
        EngineRecord.clear();
        app = RuntimeEnvironment.getApplication();
        BaseHelper helper = new BaseHelper();
        // The key becomes the suffix of every action name, as the first test checks.
        helper.init(app, "QUALEREX");
        tool = helper.GetMeetingTool();
    }

    /** Calls a method as the engine does over JNI, private ones too. */
    private <T> T call(String method, ClassParameter<?>... params) {
        // T is inferred from the caller, so a wrong type argument fails only where the result is
        // used; primitive parameters need ClassParameter.from with the primitive class.
        return ReflectionHelpers.callInstanceMethod(tool, method, params);
    }

    static void installPackage(String name, int targetSdk) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "2.5";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.targetSdkVersion = targetSdk;
        info.applicationInfo.dataDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }


    @Test
    public void setUpNamesActionsAfterTheOemKey() {
        assertEquals(Arrays.asList("MeetingTool.ACTION_RESTART_MEETING_QUALEREX",
                "MeetingTool.ACTION_START_MEETING_QUALEREX", "MeetingTool.ACTION_START_MEETING_RSP_QUALEREX",
                "MeetingTool.ACTION_STOP_MEETING_QUALEREX", "MeetingMonitor.ACTION_MONITOR_QUALEREX",
                "MeetingMonitor.ACTION_MONITOR_RSP_QUALEREX", "MeetingMonitor.ACTION_MEETING_LOGGING_QUALEREX",
                "MeetingMonitor.ACTION_MEETING_RUNNING_QUALEREX", "MeetingMonitor.ACTION_MEETIiNG_END_QUALEREX"),
                Arrays.asList(tool.ACTION_RESTART_MEETING, tool.ACTION_START_MEETING, tool.ACTION_MEETING_RSP,
                        tool.ACTION_STOP_MEETING, tool.ACTION_MONITOR, tool.ACTION_MONITOR_RSP,
                        tool.ACTION_MEETING_LOGGING, tool.ACTION_MEETING_RUNNING, tool.ACTION_MEETING_END));
        // A fresh tool is not a cloud box and plays through the voice-call stream.
        assertFalse(tool.bCloudBox());
        assertEquals(AudioManager.STREAM_VOICE_CALL, tool.getAudioStreanType());
        boolean[] meeting = new boolean[6];
        // meeting[cruise + 1] maps -1..4 onto indexes 0..5, so the expected array says only cruise
        // 0, 1 and 3 count as a meeting.
        for (int cruise = -1; cruise <= 4; cruise++) meeting[cruise + 1] = tool.isMeeting(cruise);
        assertArrayEquals(new boolean[] { false, true, true, false, true, false }, meeting);
    }

    @Test
    public void settingsScreensFallBackToGeneralSettings() throws Exception {
        // With activity checks on, starting an activity that nothing resolves throws, as on a
        // device; only the two screens registered below resolve.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String action : new String[] { Settings.ACTION_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS }) {
            ComponentName screen = new ComponentName("com.android.settings", action);
            pm.addActivityIfNotPresent(screen);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(screen, filter);
        }
        // No Wi-Fi screen resolves, so the method reports false yet still falls back to the
        // general settings.
        assertFalse(this.<Boolean>call("GoSysWifiSetting"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, started.getAction());
        // Exactly NEW_TASK: the tool was set up with the Application, and Android needs that flag
        // to start an activity from a context that is not an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(this.<Boolean>call("GoSysWiredSetting"));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(this.<Boolean>call("GoSysSeeting"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void volumeIsClampedAndToldToTheEngine() {
        int max = call("getStreamMaxVolume");
        // Levels are clamped, max + 5 down to max and -3 up to 0, and each call sends one engine
        // update whatever its second argument is.
        tool.setStreamVolume(max + 5, true);
        assertEquals(max, (int) call("getStreamVolume"));
        tool.setStreamVolume(-3, false);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(2, Engine.calls("updateEngVolume").size());
        assertEquals(app.getResources().getDisplayMetrics().densityDpi, tool.screenDpi(), 0);
        assertEquals(app.getResources().getDisplayMetrics().density, tool.screenScale(), 0);
    }

    @Test
    public void deviceEventsReachTheEngineOnceLoaded() {
        // Each watcher is started twice; the single events expected below show that a second start
        // does not double them.
        for (String watch : new String[] { "watchUsb", "watchHDInfo", "watchScreenState", "watchNetwork",
                "watchBluetoothHeadset", "watchHeadset", "watchPhoneCallState" }) {
            call(watch);
            call(watch);
        }
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        // Before meetLibsLoad(true) the USB and headset broadcasts give nothing; only the phone
        // watcher reports the idle state, 0, and only once.
        assertEquals(Arrays.asList("phoneCallStateChanged[0, ]"), Engine.events());
        EngineRecord.clear();

        call("meetLibsLoad", ClassParameter.from(boolean.class, true));
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        app.sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED"));
        app.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        // Its result is ignored; the final list still begins with the USB and media events sent
        // before this call, so the call does not empty the record.
        Engine.events();
        // The screen goes off both before and after this call, yet only one
        // screenStateChanged[false] is expected.
        call("setBCloudBox", ClassParameter.from(boolean.class, true));
        app.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        app.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1)
                .putExtra("microphone", 1));
        app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        Intent profile = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Four Bluetooth broadcasts are expected to give three events: true, false, false.
        app.sendBroadcast(new Intent(profile).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        app.sendBroadcast(acl);
        app.sendBroadcast(new Intent(profile).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        app.sendBroadcast(acl);
        Engine.events();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing, off-hook and idle arrive as 1, 2 and 0, and the number is passed on only with
        // ringing.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
        assertEquals(Arrays.asList("usbDeviceChanged[]", "hdInfoChanged[]", "screenStateChanged[false]",
                "screenStateChanged[true]", "networkChanged[]", "headsetChanged[true, true]",
                "headsetChanged[false, false]", "bluetoothHeadsetChanged[true]", "bluetoothHeadsetChanged[false]",
                "bluetoothHeadsetChanged[false]", "phoneCallStateChanged[1, 5551234]", "phoneCallStateChanged[2, ]",
                "phoneCallStateChanged[0, ]"), Engine.events());
    }

    @Test
    public void javaLogWaitsForTheLibraries() throws Exception {
        // Logged before loading; the first javaLog the engine sees must be the later ERR line,
        // sent as level 3.
        tool.javaLog(MeetingTool.LOG_LEVEL.INFO, "early");
        call("meetLibsLoad", ClassParameter.from(boolean.class, true));
        tool.javaLog(MeetingTool.LOG_LEVEL.ERR, "late");
        call("logTopProcess");
        Call top = Engine.await("javaLog", 2);
        assertEquals("javaLog[3, late]", Engine.calls("javaLog").get(0).toString());
        assertEquals(2, top.args[0]);
        assertTrue(((String) top.args[1]).startsWith("current top process:"));
    }

    @Test
    public void audioPluginStartsWhenInstalledAndSoundsAreCopied() throws Exception {
        // With no plugin package installed no service starts; once it is installed, the same call
        // starts AudioPluginService.
        tool.resetAudioOutput();
        assertNull(shadowOf(app).getNextStartedService());
        installPackage("com.qualerex.audioplugin", 34);
        tool.resetAudioOutput();
        assertEquals(new ComponentName("com.qualerex.audioplugin", "com.qualerex.audioplugin.AudioPluginService"),
                shadowOf(app).getNextStartedService().getComponent());

        assertTrue(tool.installAudioPlugin(app));
        for (String name : new String[] { "HeadsetConnected.wav", "HeadsetDisconnected.wav" }) {
            byte[] asset;
            try (InputStream in = app.getAssets().open(name)) {
                asset = in.readAllBytes();
            }
            File copy = new File(app.getFilesDir(), name);
            // Polls up to 2000 times at 5 ms, about 10 s, until the copy matches the asset byte
            // for byte, because it may finish after installAudioPlugin returns.
            for (int i = 0; !(copy.exists() && Arrays.equals(asset, Files.readAllBytes(copy.toPath()))); i++) {
                assertTrue(name, i < 2000);
                Thread.sleep(5);
            }
        }
    }

    @Test
    public void mgrPathProcessIdAndWebServerChange() {
        String appPath = app.getFilesDir().getAbsolutePath();
        // Without a manager app or an external folder the path is the app's own files dir;
        // installing the manager switches it to a private app_QUALEREXMgr dir, and an existing
        // external QUALEREXMgr folder takes precedence over both.
        assertEquals(appPath, call("getMgrPath"));
        installPackage("com.qualerex.QUALEREXMgr", 23);
        String privatePath = call("getMgrPath");
        assertTrue(privatePath, privatePath.endsWith("app_QUALEREXMgr"));
        File external = new File(Environment.getExternalStorageDirectory(), "QUALEREXMgr");
        // mkdirs must succeed, so the folder is new and only its creation changes the result.
        assertTrue(external.mkdirs());
        assertEquals(external.getAbsolutePath(), call("getMgrPath"));

        assertEquals(android.os.Process.myPid(), (int) call("GetCurrentProcessId"));
        // onWebSvrChanged must leave ACTION_WEBSVR_CHANGED as the last broadcast sent.
        call("onWebSvrChanged");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(MeetingTool.ACTION_WEBSVR_CHANGED, sent.get(sent.size() - 1).getAction());
    }
}
