/*
 * Checks MeetingMgrHelper under Robolectric. init must run only once, and the meeting app must be
 * started, stopped and restarted through intents. Broadcasts from the meeting app and from other
 * apps must reach the engine methods, and sounds and receivers must be set up and released. setUp
 * resets the singleton through reflection and clears EngineRecord, so each test gets a fresh
 * helper. Private methods such as watchPackage and startMeetingActivity are driven through call(),
 * and engine effects are read with Engine.events after the main Looper has run.
 */
package com.qualerex.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import com.qualerex.stubs.EngineRecord;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MeetingMgrHelperTest {
    private static final String MEETING = "com.qualerex.CloudMeeting";
    private Application app;
    private MeetingMgrHelper helper;
    private MeetingTool tool;

    @Before
    public void setUp() {
        EngineRecord.clear();
        // Without nulling the static instance, getInstance would return the helper from the
        // previous test, already initialised.
        ReflectionHelpers.setStaticField(MeetingMgrHelper.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        helper = MeetingMgrHelper.getInstance();
        helper.init(app, "QUALEREX", MEETING);
        tool = helper.GetMeetingTool();
    }

    /** The meeting app: an activity for ACTION_START_MEETING_QUALEREX in the meeting package. */
    static void installMeetingApp(String action) throws Exception {
        MeetingToolTest.installPackage(MEETING, 34);
        ComponentName main = new ComponentName(MEETING, MEETING + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // The DEFAULT category is required for an activity to answer an implicit startActivity
        // intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private <T> T call(String method, ClassParameter<?>... params) {
        return ReflectionHelpers.callInstanceMethod(helper, method, params);
    }

    private void send(String action, int cruise) {
        // Sent with the meeting permission, as the meeting app would send it; CRUISE carries the
        // state value that the engine receives.
        app.sendBroadcast(new Intent(action).putExtra("CRUISE", cruise), MeetingTool.MEETING_PERMISSION);
    }

    private Intent lastBroadcast() {
        // getBroadcastIntents keeps every intent the app sent, oldest first.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void initRunsOnceOpensSoundsAndResetsAudio() throws Exception {
        MeetingToolTest.installPackage("com.qualerex.audioplugin", 34);
        // A second init returns true but keeps the first OEM key, package and MeetingTool.
        assertTrue(helper.init(app, "OTHER", "com.other.Meeting"));
        assertEquals("QUALEREX", helper.GetOemKey());
        assertEquals(MEETING, call("getMeetingPackagename"));
        assertSame(tool, helper.GetMeetingTool());
        // With the audio plugin package installed, init starts a service in that package.
        assertEquals("com.qualerex.audioplugin", shadowOf(app).getNextStartedService().getComponent().getPackageName());
        for (String sound : new String[] { "Ringtone.ogg", "HeadsetConnected.ogg", "HeadsetDisconnected.ogg" }) {
            // init opens these sound assets, and each must exist with a non-zero length.
            assertTrue(app.getAssets().openFd(sound).getLength() > 0);
        }
    }

    @Test
    public void startMeetingStartsTheMeetingAppWhenInstalled() throws Exception {
        // No activity answers the action yet, so startMeeting returns false and starts nothing.
        assertFalse(helper.startMeeting("room1"));
        assertNull(shadowOf(app).getNextStartedActivity());
        installMeetingApp(tool.ACTION_START_MEETING);
        assertTrue(helper.startMeeting("room1"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(tool.ACTION_START_MEETING, started.getAction());
        assertEquals(MEETING, started.getPackage());
        assertEquals("room1", started.getStringExtra("crmt"));
        assertEquals(0, started.getIntExtra("CRUISE", -1));
        // Only NEW_TASK is set, which a start from the application context requires.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // The intent is kept so that it can be reused for a restart after the package is updated.
        assertEquals("room1", ReflectionHelpers.<Intent>getField(helper, "mLastMeetingIntent").getStringExtra("crmt"));
    }

    @Test
    public void meetingPackageUpdateRestartsTheMeeting() throws Exception {
        installMeetingApp(tool.ACTION_START_MEETING);
        call("startMeetingActivity", ClassParameter.from(String.class, "room2"),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, -1));
        shadowOf(app).clearNextStartedActivities();
        call("watchPackage");
        // An update to another package is ignored.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + MEETING)));
        // The restart is delayed by 500 ms: nothing has started at 499 ms, and the activity starts
        // at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent restarted = shadowOf(app).getNextStartedActivity();
        // The restart reuses the last intent's room and CRUISE value.
        assertEquals("room2", restarted.getStringExtra("crmt"));
        assertEquals(1, restarted.getIntExtra("CRUISE", -1));
    }

    @Test
    public void meetingStateReachesTheEngineAndEndStopsRestarts() throws Exception {
        installMeetingApp(tool.ACTION_START_MEETING);
        helper.startMeeting("room3");
        shadowOf(app).clearNextStartedActivities();
        call("watchMonitor");
        call("watchPackage");
        // Four state broadcasts, each expected to call the engine with its CRUISE value.
        send(tool.ACTION_MONITOR_RSP, 2);
        send(tool.ACTION_MEETING_LOGGING, 1);
        send(tool.ACTION_MEETING_RUNNING, 3);
        send(MeetingTool.ACTION_SUBMEETINGMODE_CHANFED, 2);
        Intent rsp = new Intent(tool.ACTION_MEETING_RSP).putExtra("crmt", "room4").putExtra("CRUISE", 1)
                .putExtra("OLDCRUISE", 0);
        MeetingToolTest.installPackage("com.other", 34);
        // Sent from another package without the meeting permission, this response must have no
        // effect.
        app.createPackageContext("com.other", 0).sendBroadcast(rsp);
        Engine.events();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(rsp, MeetingTool.MEETING_PERMISSION);
        Engine.events();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The restart triggered by MEETING_RSP carries no room and sets CRUISE to 0, whatever
        // extras the response held.
        assertNull(started.getStringExtra("crmt"));
        assertEquals(0, started.getIntExtra("CRUISE", -1));
        // After the end broadcast, a package update no longer restarts the meeting.
        send(tool.ACTION_MEETING_END, 0);
        Engine.events();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + MEETING)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The records follow the order of the broadcasts, and the response adds no engine call of
        // its own.
        assertEquals(Arrays.asList("onMonitorRsp[2]", "onMeetingLogging[1]", "onMeetingRunning[3]",
                "onSubMeetingMode[2]", "onMeetingEnd[]"), Engine.events());
    }

    @Test
    public void requestsFromOtherAppsReachADTool() {
        call("watchWDT");
        // Plain broadcasts without the permission still reach ADTool's two native methods.
        app.sendBroadcast(new Intent("ADTool.ACTION_GET_ADPOLICY"));
        app.sendBroadcast(new Intent("ADTool.ACTION_CALL_EXPERT"));
        assertEquals(Arrays.asList("getAdvPolicy[]", "callExpert[]"), Engine.events());
    }

    @Test
    public void stopRestartAndVersionOfTheMeetingApp() throws Exception {
        // Without the meeting app, stopMeeting returns false and the version is null.
        assertFalse(this.<Boolean>call("stopMeeting"));
        assertNull(call("getMeetAppVer"));
        installMeetingApp(tool.ACTION_START_MEETING);
        assertTrue(this.<Boolean>call("stopMeeting"));
        // Stopping is done by a broadcast limited to the meeting package, not by starting an
        // activity.
        assertEquals(tool.ACTION_STOP_MEETING, lastBroadcast().getAction());
        assertEquals(MEETING, lastBroadcast().getPackage());
        call("restartMeetingMgr");
        assertEquals(MeetingMgrHelper.ACTION_RESTART_MEETINGMGR, lastBroadcast().getAction());
        // The restart broadcast names this app through a package: data URI.
        assertEquals("package:" + app.getPackageName(), lastBroadcast().getDataString());
        // Once the package is installed, a version string is returned.
        assertEquals("2.5", call("getMeetAppVer"));
    }

    @Test
    public void ringtoneLoopsHeadsetSoundsPlayOnce() {
        SoundPool pool = ReflectionHelpers.getField(helper, "mSoundPool");
        String[] sounds = { "BackgroundMusic", "ConnectedMusic", "DisconnectedMusic" };
        String[] playIds = { "mSoundPlayId", "mHeadsetConnectedPlayId", "mHeadsetDisconnectedPlayId" };
        for (String sound : sounds) call("play" + sound);
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        // A loop of -1 repeats the ringtone until it is stopped, and 0 plays each headset sound
        // once.
        assertEquals(Arrays.asList(-1, 0, 0), Arrays.asList(played.get(0).loop, played.get(1).loop, played.get(2).loop));
        for (int i = 0; i < 3; i++) {
            // Each play stores a non-zero stream id, and the matching stop resets it to 0.
            assertNotEquals(0, (int) ReflectionHelpers.getField(helper, playIds[i]));
            call("stop" + sounds[i]);
            assertEquals(0, (int) ReflectionHelpers.getField(helper, playIds[i]));
        }
    }

    @Test
    public void diswatchUnregistersTheReceivers() throws Exception {
        installMeetingApp(tool.ACTION_START_MEETING);
        helper.startMeeting("room4");
        shadowOf(app).clearNextStartedActivities();
        for (String part : new String[] { "Package", "WDT", "Monitor" }) {
            call("watch" + part);
            // Each watch is undone straight away, so none of the broadcasts below should reach a
            // receiver.
            call("diswatch" + part);
        }
        app.sendBroadcast(new Intent("ADTool.ACTION_CALL_EXPERT"));
        send(tool.ACTION_MEETING_END, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + MEETING)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No engine calls and no restart show that all three receivers are gone.
        assertEquals(Arrays.asList(), Engine.events());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
