/*
 * Bridges the host app and a separate meeting app. It launches that app's activity with a crmt
 * string and a cruise value, remembers the last launch intent, and relaunches from it when a
 * package broadcast names the meeting package. MonitorReceiver accepts only meeting-state
 * broadcasts sent under a meeting permission and forwards them to native callbacks, so the
 * constructor loads a native library first. init must run before anything else, because it stores
 * the package name and builds the SoundPool that the play and stop pairs share.
 */
package com.qualerex.tool;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.qualerex.tool.MeetingTool.LOG_LEVEL;

import java.io.IOException;
import java.util.List;

/**
 * The lint warning is suppressed because mHandler is an anonymous Handler subclass that holds an
 * implicit reference to this singleton.
 */
@SuppressLint("HandlerLeak")
public class MeetingMgrHelper extends BaseHelper {
    private static final String                            TAG = "MeetingMgrHelper";
    public static final String                             ACTION_RESTART_MEETINGMGR = "MeetingMgrHelper.ACTION_RESTART_MEETINGMGR";

    private static MeetingMgrHelper mInstance = null;
    /**
     * Creation happens under a lock on the TAG constant, so two concurrent first calls still build
     * only one instance.
     */
    public static MeetingMgrHelper getInstance() {
        synchronized(TAG){
            if(null == mInstance){
                mInstance = new MeetingMgrHelper();
            }
        }
        return mInstance;
    }
    
    /**
     * Runs once, when the singleton is first created, so the library is loaded before any native
     * callback below can be reached.
     */
    private MeetingMgrHelper(){
        try{
            System.loadLibrary("gnustl_shared");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String          mMeetingPackageName = null;
    private SoundPool       mSoundPool = null;
    /**
     * The fields named Id hold sample ids returned by SoundPool.load; the fields named PlayId hold
     * stream ids returned by play. A PlayId of 0 means nothing is playing, and the stop methods
     * test for that.
     */
    private int   mSoundId = 0;
    private int   mSoundPlayId = 0;
    private int   mHeadsetConnectedId = 0;
    private int   mHeadsetDisconnectedId = 0;
    private int   mHeadsetConnectedPlayId = 0;
    private int   mHeadsetDisconnectedPlayId = 0;
    /**
     * Holds the intent from the last launch that carried a non-empty crmt. It is cleared on
     * meeting end and when restartMeetingApp consumes it, so non-null means a relaunch is still
     * possible.
     */
    private Intent mLastMeetingIntent = null;
    
    /**
     * Only the first call does setup, guarded by mBInit. Later calls ignore the new key and
     * package name but still reset audio output, and every call returns true.
     */
    public boolean init(Context context, String oemKey, String meetingPackageName){
        Log.d(TAG, "init");
        if(!mBInit){
            super.init(context, oemKey);
            mMeetingPackageName = meetingPackageName;
             
            // On cloud box devices, the eth0 interface is taken down and up, and Bluetooth is
            // enabled. getDefaultAdapter returns null on hardware without Bluetooth, and the catch
            // absorbs the resulting exception.
            if(GetMeetingTool().bCloudBox()) {
                //增加网卡初始化
                AndroidTool.runCommand("ifconfig eth0 down");
                AndroidTool.runCommand("ifconfig eth0 up");
                 //打开蓝牙
                try{
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    adapter.enable();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                
            }
            
            //初始化声音资源
            try{
                // Sounds use the ring stream. On cloud box devices its volume is set to half of
                // the maximum by integer division (a maximum of 15 gives 7), and flag 0 shows no
                // volume UI.
                int streamType = AudioManager.STREAM_RING;
                if (GetMeetingTool().bCloudBox()) {
                    AudioManager am = (AudioManager) GetAppContext().getSystemService(Context.AUDIO_SERVICE);
                    int maxVolume = am.getStreamMaxVolume(streamType);
                    am.setStreamVolume(streamType, maxVolume/2, 0);
                }

                // The pool allows up to 5 streams at once, so the looping ringtone and both
                // headset cues can overlap.
                mSoundPool = new SoundPool(5,streamType,0);
                String bgmPath = "Ringtone.ogg";
                String connectedPath = "HeadsetConnected.ogg";
                String disconnectedPath = "HeadsetDisconnected.ogg";
                
                // The descriptors are closed automatically once load has read them. If any asset
                // is missing, IOException skips all three loads, the sample ids stay 0, and init
                // still marks itself done.
                try (AssetFileDescriptor afd = GetAppContext().getAssets().openFd(bgmPath);
                     AssetFileDescriptor afd1 = GetAppContext().getAssets().openFd(connectedPath);
                     AssetFileDescriptor afd2 = GetAppContext().getAssets().openFd(disconnectedPath)) {
                
                    mSoundId = mSoundPool.load(afd,1);
                    mHeadsetConnectedId = mSoundPool.load(afd1,1);
                    mHeadsetDisconnectedId = mSoundPool.load(afd2,1);
                }
            }
            catch(IOException e){
            }
            mBInit = true;
        }
        // Runs on every call, including repeat calls after setup has already finished.
        GetMeetingTool().resetAudioOutput();
        Log.d(TAG, "init meetingPackageName:" + mMeetingPackageName);
        return true;
    }
    
    private String getMeetingPackagename(){
        return mMeetingPackageName;
    }
    
    /**
     * Handles install, replace and restart broadcasts whose package data names the meeting
     * package. It only schedules a restart after 500 ms if none is pending, so an ADDED followed
     * quickly by a REPLACED produces a single relaunch.
     */
    private class PackageReceiver extends BroadcastReceiver{
        @Override
         public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            Log.d(TAG, "PackageReceiver  action:"+action);
            if(Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)
               ||GetMeetingTool().ACTION_RESTART_MEETING.equals(action))
            {
                try {
                    // The filter requires the package data scheme, so matched intents carry a URI
                    // whose scheme-specific part is the package name.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    Log.d(TAG, "PackageReceiver  packageName:"+packageName + "  MeetingPackageName"+mMeetingPackageName);
                    if(packageName != null && packageName.equals(mMeetingPackageName)) {
                        if(!mHandler.hasMessages(MSG_RESTARTMEETINGAPP))
                            mHandler.sendEmptyMessageDelayed(MSG_RESTARTMEETINGAPP, 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
             } 
        }
    }
    
    private PackageReceiver mPackageReceiver = null;
    
    /**
     * Registration is idempotent: a receiver that is already held is never registered twice.
     */
    private void watchPackage(){
        Log.d(TAG, "watchPackage PackageReceiver ");
        if(null != mPackageReceiver){
            return;
        }
        
        try{
            mPackageReceiver = new PackageReceiver();
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            intentFilter.addAction(GetMeetingTool().ACTION_RESTART_MEETING);
            intentFilter.addDataScheme("package");
            GetAppContext().registerReceiver(mPackageReceiver, intentFilter);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Clears the field after unregistering so that watchPackage can register a fresh receiver
     * later.
     */
    private void diswatchPackage(){
        if(null == mPackageReceiver){
            return;
        }
        try{
            GetAppContext().unregisterReceiver(mPackageReceiver);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        mPackageReceiver = null;
    }
    
    
    /**
     * Forwards two plain-string actions to static ADTool methods and ignores any intent extras.
     */
    private class ADReceiver extends BroadcastReceiver{
        @Override
         public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("ADTool.ACTION_GET_ADPOLICY".equals(action)){
                ADTool.getAdvPolicy();
            } else if("ADTool.ACTION_CALL_EXPERT".equals(action)){
                ADTool.callExpert();
            }
        }
    }
    
    private ADReceiver mADReceiver = null;
    /**
     * Registers ADReceiver once, following the same guard pattern as watchPackage.
     */
    private void watchWDT(){
        Log.d(TAG, "watchWDT ADReceiver ");
        if(null != mADReceiver){
            return;
        }
        
        try{
            mADReceiver = new ADReceiver();
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction("ADTool.ACTION_CALL_EXPERT");
            intentFilter.addAction("ADTool.ACTION_GET_ADPOLICY");
            GetAppContext().registerReceiver(mADReceiver, intentFilter);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private void diswatchWDT(){
        if(null == mADReceiver){
            return;
        }
        try{
            GetAppContext().unregisterReceiver(mADReceiver);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        mADReceiver = null;
    }
    
    
    /**
     * Dispatches meeting-state broadcasts. Missing cruise extras default to MEET_NULL for monitor
     * and sub-mode events, and to MEET_NORMAL for logging, running and meeting responses.
     */
    private class MonitorReceiver extends BroadcastReceiver{
        @Override
         public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if(GetMeetingTool().ACTION_MONITOR_RSP.equals(action)){
                // Locks on the action string object, so onMonitorRsp calls are serialized with any
                // other code that locks the same string.
                synchronized (GetMeetingTool().ACTION_MONITOR_RSP){
                    int cruise = intent.getIntExtra(MeetingTool.PARAM_CRUISE, MeetingTool.MEET_NULL);
                    onMonitorRsp(cruise);
                }
            } else if(GetMeetingTool().ACTION_MEETING_END.equals(action)) {
                Log.d(TAG, "MonitorReceiver action:" + action);
                // Cleared before the native callback runs, so a later package replace after the
                // meeting has ended does not relaunch it.
                mLastMeetingIntent = null;
                onMeetingEnd();
            } else if(GetMeetingTool().ACTION_MEETING_LOGGING.equals(action)) {
                Log.d(TAG, "MonitorReceiver action:" + action);
                int cruise = intent.getIntExtra(MeetingTool.PARAM_CRUISE, MeetingTool.MEET_NORMAL);
                onMeetingLogging(cruise);
            } else if(GetMeetingTool().ACTION_MEETING_RUNNING.equals(action)) {
                Log.d(TAG, "MonitorReceiver action:" + action);
                int cruise = intent.getIntExtra(MeetingTool.PARAM_CRUISE, MeetingTool.MEET_NORMAL);
                onMeetingRunning(cruise);
            }  else if(MeetingTool.ACTION_SUBMEETINGMODE_CHANFED.equals(action)) {
                Log.d(TAG, "mMonitorReceiver  " + action);
                int cruise = intent.getIntExtra(MeetingTool.PARAM_CRUISE, MeetingTool.MEET_NULL);
                onSubMeetingMode(cruise);
            }else if(GetMeetingTool().ACTION_MEETING_RSP.equals(action)) {
                GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "MeetingReceiver  action:" + action);
                
                // A meeting response relaunches the activity and passes the old cruise along, so
                // startMeetingActivity can decide whether to resume the running meeting or start
                // fresh.
                int oldCruise = intent.getIntExtra(MeetingTool.PARAM_OLDCRUISE, MeetingTool.MEET_NULL);
                String crmt = intent.getStringExtra(MeetingTool.PARAM_CRMT);
                int cruise = intent.getIntExtra(MeetingTool.PARAM_CRUISE, MeetingTool.MEET_NORMAL);
                startMeetingActivity(crmt, cruise, oldCruise);
            }
         }
    }
    
    private MonitorReceiver mMonitorReceiver = null;
    
    private void watchMonitor(){
        Log.d(TAG, "watchMonitor MonitorReceiver ");
        if(null != mMonitorReceiver){
            return;
        }
        
        mMonitorReceiver = new MonitorReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(GetMeetingTool().ACTION_MONITOR_RSP);
        intentFilter.addAction(GetMeetingTool().ACTION_MEETING_END);
        intentFilter.addAction(GetMeetingTool().ACTION_MEETING_RUNNING);
        intentFilter.addAction(GetMeetingTool().ACTION_MEETING_LOGGING);
        intentFilter.addAction(GetMeetingTool().ACTION_MEETING_RSP);
        intentFilter.addAction(MeetingTool.ACTION_SUBMEETINGMODE_CHANFED); 
        Context context = GetAppContext();
        // Passing the permission means only senders that hold MEETING_PERMISSION get their
        // broadcasts delivered here.
        context.registerReceiver(mMonitorReceiver, intentFilter, MeetingTool.MEETING_PERMISSION, null);
    }
    
    private void diswatchMonitor(){
        if(null == mMonitorReceiver){
            return;
        }
        try{
            GetAppContext().unregisterReceiver(mMonitorReceiver);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        mMonitorReceiver = null;
    }
    
    /**
     * Records the intent only when it carries a crmt. When startMeetingActivity cleared crmt
     * because a meeting was already running, the previously stored intent is kept.
     */
    private void onMeetingStart(Intent intent) {
        String crmt = intent.getStringExtra(MeetingTool.PARAM_CRMT);
        if(TextUtils.isEmpty(crmt)) {
            return;
        }
        
        int cruise = intent.getIntExtra(MeetingTool.PARAM_CRUISE, MeetingTool.MEET_NORMAL);
        GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "onMeetingStarted cruise:" + cruise);
        mLastMeetingIntent = intent;
    }
    
    
    private static final int MSG_RESTARTMEETINGAPP=  3;
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the singleton.
     * Only MSG_RESTARTMEETINGAPP is acted on.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RESTARTMEETINGAPP:
                restartMeetingApp();
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    
    /**
     * Consumes the stored intent by clearing it before relaunching, so each recorded launch is
     * replayed at most once. It passes MEET_NULL as the old cruise, and a successful launch stores
     * a new intent through onMeetingStart.
     */
    private void restartMeetingApp() {
        if(null != mLastMeetingIntent) {
            Log.d(TAG, "restartMeetingApp");
            String crmt = mLastMeetingIntent.getStringExtra(MeetingTool.PARAM_CRMT);
            int cruise = mLastMeetingIntent.getIntExtra(MeetingTool.PARAM_CRUISE, MeetingTool.MEET_NORMAL);
            mLastMeetingIntent = null;
            if(TextUtils.isEmpty(crmt)) {
                GetMeetingTool().javaLog(LOG_LEVEL.WARN, "restartMeetingApp crmt is null");
                return;
            }
        
            startMeetingActivity(crmt, cruise, MeetingTool.MEET_NULL);
        }
    }
    /**
     * Stops any previous ring stream first, so at most one copy plays; loop -1 repeats it until
     * stopBackgroundMusic runs. Exceptions, including one from a pool init never built, are
     * ignored.
     */
    private void playBackgroundMusic(){
        try{
            GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "playBackgroundMusic");
            stopBackgroundMusic();
            mSoundPlayId = mSoundPool.play(mSoundId, 1, 1, 1, -1, 1f);
        }
        catch(Exception e){
        }
    }
    
    /**
     * Resets the play id to 0 so a second stop call returns early.
     */
    private void stopBackgroundMusic(){
        if(0 == mSoundPlayId){
            return;
        }
        try{
            GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "stopBackgroundMusic");
            mSoundPool.stop(mSoundPlayId);
            mSoundPlayId = 0;
        }
        catch(Exception e){
        }
    }
    
    /**
     * Loop 0 plays the connected cue once. A cue already playing is stopped first so the two don't
     * overlap.
     */
    private void playConnectedMusic(){
        try{
            GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "playConnectedMusic");
            stopConnectedMusic();
            mHeadsetConnectedPlayId = mSoundPool.play(mHeadsetConnectedId, 1, 1, 1, 0, 1f);
        }
        catch(Exception e){
        }
    }
    
    private void stopConnectedMusic(){
        if(0 == mHeadsetConnectedPlayId){
            return;
        }
        try{
            GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "stopConnectedMusic");
            mSoundPool.stop(mHeadsetConnectedPlayId);
            mHeadsetConnectedPlayId = 0;
        }
        catch(Exception e){
        }
    }
    
    /**
     * Plays the disconnected cue once, following the same pattern as the connected cue.
     */
    private void playDisconnectedMusic(){
        try{
            GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "playDisconnectedMusic");
            stopDisconnectedMusic();
            mHeadsetDisconnectedPlayId = mSoundPool.play(mHeadsetDisconnectedId, 1, 1, 1, 0, 1f);
        }
        catch(Exception e){
        }
    }

    private void stopDisconnectedMusic(){
        if(0 == mHeadsetDisconnectedPlayId){
            return;
        }
        try{
            GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "stopDisconnectedMusic");
            mSoundPool.stop(mHeadsetDisconnectedPlayId);
            mHeadsetDisconnectedPlayId = 0;
        }
        catch(Exception e){
        }
    }
    
    
    /**
     * These callbacks are implemented in the native library and receive the cruise values
     * extracted by MonitorReceiver.
     */
    private native void onMonitorRsp(int cruise);
    private native void onMeetingEnd();
    private native void onMeetingRunning(int cruise);
    private native void onMeetingLogging(int cruise);
    private native void onSubMeetingMode(int cruise);
    
    
    
    /**
     * Public entry point: starts a normal meeting with no old cruise to resume.
     */
    public boolean startMeeting(String  crmtStr) {
        return startMeetingActivity(crmtStr, MeetingTool.MEET_NORMAL, MeetingTool.MEET_NULL);
    }
    
    /**
     * The launch is checked against installed apps first. If isMeeting(oldCruise) is true, crmt is
     * dropped and cruise becomes oldCruise, so the running meeting resumes; otherwise the meeting
     * process is killed so it starts fresh. For example, crmt "abc" with an active oldCruise X
     * sends null crmt and cruise X, and the stored intent is left unchanged.
     */
    private boolean startMeetingActivity(String crmtStr, int cruise, int oldCruise) {
        try {
            Context context = GetAppContext();
            Intent intent = new Intent(GetMeetingTool().ACTION_START_MEETING);
            intent.setPackage(mMeetingPackageName);
        
            if(!AndroidTool.checkApkExist(GetAppContext(), intent)) {
                GetMeetingTool().javaLog(LOG_LEVEL.WARN, "startMeeting apk not exist!");
                return false;
            }
        
            boolean isMeetRunning = GetMeetingTool().isMeeting(oldCruise);
            if(isMeetRunning) {
                crmtStr = null;
                cruise = oldCruise;
            }else {
                killMeetingProcess();
            }
            intent.putExtra(MeetingTool.PARAM_CRMT, crmtStr);
            intent.putExtra(MeetingTool.PARAM_CRUISE, cruise);
            GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "startMeeting startActivity cruise: " + cruise + " oldCruise: " + oldCruise + " crmtStr:" + crmtStr);
            // NEW_TASK is needed because the application context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            onMeetingStart(intent);
            return true;
        } catch (Exception e) {
            GetMeetingTool().javaLog(LOG_LEVEL.WARN, "startMeeting fail");
            e.printStackTrace();
        }
        return false;
    }
    
    
    /**
     * Returns early when the meeting package is this app itself, so the host never kills its own
     * process. Otherwise it kills the first running process whose name equals the package name.
     */
    private void killMeetingProcess(){
        Context context = GetAppContext();
        if(context.getPackageName().equals(mMeetingPackageName)){
            return;
        }
        
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo amProcess : runningProcesses) {
            if (mMeetingPackageName
                    .equals(amProcess.processName)) {
                GetMeetingTool().javaLog(LOG_LEVEL.INFO, "startMeetingActivity  killProcess PID: "+amProcess.pid + "  processName=" + amProcess.processName);
                android.os.Process.killProcess(amProcess.pid);
                break;
            }
        }
    }

    /**
     * Returns false when the package is not installed or sending fails. Otherwise it broadcasts
     * the stop action restricted to the meeting package.
     */
    private boolean stopMeeting(){
        try{
            Context context = GetAppContext();
            Intent intent=new Intent(GetMeetingTool().ACTION_STOP_MEETING);
            intent.setPackage(mMeetingPackageName);
            
            if(!AndroidTool.checkApkExist(GetAppContext(), mMeetingPackageName)) {
                GetMeetingTool().javaLog(LOG_LEVEL.WARN, "stopMeeting apk not exist!");
                return false;
            }
            
            context.sendBroadcast(intent);
            GetMeetingTool().javaLog(LOG_LEVEL.DEBUG, "stopMeeting");
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Attaches a package URI for this app, so receivers filtering on the package data scheme can
     * match the broadcast.
     */
    private void restartMeetingMgr(){
        Intent intent=new Intent(ACTION_RESTART_MEETINGMGR);
        Uri uri=Uri.parse("package:"+GetAppContext().getPackageName());
        intent.setData(uri);
        GetAppContext().sendBroadcast(intent);
    }
    
    
    /**
     * Returns the meeting app's versionName, or null when that package is not installed.
     */
    private String getMeetAppVer(){
        try {
            PackageInfo pkg = GetAppContext().getPackageManager().getPackageInfo(mMeetingPackageName, 0);
            if(null != pkg){
                return pkg.versionName;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
