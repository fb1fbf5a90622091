/*
 * Drives the library end to end under Robolectric. It initialises MeetingMgrHelper with an OEM key
 * and the meeting package that key maps to, then registers an activity so startMeeting has a
 * target. It writes an ini value and reads it back, and serves one GET from a local HttpServer
 * through HttpRequest. It also opens a video decoder surface and reports a frame on the GL thread.
 * Engine callbacks arrive later, so the closing loop pumps the main Looper until five records
 * exist or about ten seconds of sleeps have passed.
 */
package com.qualerex.tool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.qualerex.stubs.EngineRecord;
import com.qualerex.stubs.EngineRecord.Call;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as its callers use it: a manager app inits MeetingMgrHelper and starts a meeting;
 * the native engine (its stand-in in stubs/) keeps an ini value, makes a GET and opens a video
 * decode surface. Run by the README's command; it prints what came back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String meetingPackage = MeetingPackageHelper.getMeetingPackageName("QUALEREX");
        MeetingMgrHelper helper = MeetingMgrHelper.getInstance();
        helper.init(app, "QUALEREX", meetingPackage);

        // The meeting app, as the device would have it installed.
        ComponentName meetingApp = new ComponentName(meetingPackage, meetingPackage + ".Main");
        // The filter's action is taken from the helper's own MeetingTool, so it is the action that
        // startMeeting sends and the package manager query can match it.
        IntentFilter filter = new IntentFilter(helper.GetMeetingTool().ACTION_START_MEETING);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both the activity and its filter are needed, because an activity without a matching
        // filter answers no implicit intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(meetingApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(meetingApp, filter);
        helper.startMeeting("demo-room");
        // getNextStartedActivity returns null when nothing was started, and the println would then
        // throw on getStringExtra.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + started + " crmt=" + started.getStringExtra("crmt"));

        // The ini file sits in the app's files directory, which Robolectric provides for each run.
        String ini = new File(app.getFilesDir(), "example.ini").getPath();
        IniFileHelper.SetInifileString("server", "host", "127.0.0.1", ini);
        System.out.println("ini [server] host=" + IniFileHelper.GetInifileString("server", "host", ini));

        // Port 0 lets the system pick a free port, and the URL below reads it back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes();
            // The declared length of 5 matches the bytes written, so the client gets a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        HttpRequest request = HttpRequest.createHttpRequest(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/", 1);
        // Starts a GET with no content and no extra headers, and SendContentFinished then lets the
        // response come back.
        request.StartReq("GET", 0, null);
        request.SendContentFinished();
        // The first read returns the 5-byte body, and the second should report the end with a
        // length of 0 or less, as readBody in HttpRequestTest expects.
        request.readData(1024);
        request.readData(1024);

        // The argument 2 is the handle that the frame callback carries back as its first argument.
        final CRH264Decoder decoder = CRDecoderMgr.getInstance().createVideoDecoder(2);
        // As in the tests, getSurface comes before any frame, and onFrameSize supplies the width
        // and height that are reported with it.
        decoder.getSurface();
        decoder.onFrameSize(1280, 720);
        CRGLEnv.getInstance().runOnGLThread(() -> decoder.onDecFrameAvailable(decoder.mSurfaceTexture));

        // The callbacks come on the main Looper; wait for the last read and the frame.
        for (int i = 0; i < 1000 && EngineRecord.calls().size() < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A delay of 0 closes the server at once.
        server.stop(0);
        System.out.println("the engine received:");
        for (Call call : EngineRecord.calls()) {
            System.out.println("  " + call);
        }
    }
}
