/*
 * Checks the OEM-key lookup of MeetingPackageHelper: each known key maps to its own meeting-app
 * and manager package names, and any other key maps to an empty name.
 */
package com.qualerex.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeetingPackageHelperTest {
    @Test
    public void packagesForKnownAndUnknownKeys() {
        assertEquals("com.qualerex.CloudMeeting", MeetingPackageHelper.getMeetingPackageName("QUALEREX"));
        assertEquals("com.qualerex.QUALEREXMgr", MeetingPackageHelper.getMeetingMgrPackageName("QUALEREX"));
        assertEquals("com.uin.UINMeeting", MeetingPackageHelper.getMeetingPackageName("UIN"));
        assertEquals("com.qualerex.UINMgr", MeetingPackageHelper.getMeetingMgrPackageName("UIN"));
        // Matching is case-sensitive, so the lower-case form of a known key counts as unknown, as
        // does null.
        assertEquals("", MeetingPackageHelper.getMeetingPackageName("qualerex"));
        assertEquals("", MeetingPackageHelper.getMeetingMgrPackageName(null));
    }
}
