/*
 * Holds the application context, the OEM key and the MeetingTool built from them for subclasses
 * such as MeetingMgrHelper. All three getters return null until init has run.
 */
package com.qualerex.tool;

import android.content.Context;

public class BaseHelper {
    /**
     * Protected flag for subclasses to set and test; BaseHelper never writes it after
     * construction.
     */
    protected boolean mBInit = false;

    private Context mAppContext = null;
    private String mOemKey = null;
    private MeetingTool mMeetingTool = null;

    /**
     * The MeetingTool reads the context and the OEM key, so both are kept before it is made.
     */
    public void init(Context context, String oemKey) {
        // The application context is kept rather than the one passed in, so an Activity is not
        // held for the helper's lifetime.
        mAppContext = context.getApplicationContext();
        mOemKey = oemKey;
        mMeetingTool = new MeetingTool(this);
    }

    public Context GetAppContext() {
        return mAppContext;
    }

    public String GetOemKey() {
        return mOemKey;
    }

    public MeetingTool GetMeetingTool() {
        return mMeetingTool;
    }
}
