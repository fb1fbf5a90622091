/*
 * Maps an OEM key to two Android package names, one for a meeting app and one for its manager app.
 * Two static blocks parse the semicolon-and-colon tables into HashMaps when the class loads. The
 * two public getters then read those maps and wrap the stored package part in "com." plus a fixed
 * suffix. The maps are filled only during class initialization and are only read afterward.
 */
package com.qualerex.tool;

import android.text.TextUtils;

import java.util.HashMap;

public class MeetingPackageHelper {
    private static final String TAG = "MeetingPackageHelper";
    // Entries are "OEMKEY:package:name" separated by ';'; only the first two fields are used
    private static final String MEETING = "QUALEREX:qualerex.Cloud:qualerex;BEXA:qualerex.BEXA:bexa;JST:qualerex.JST:jst;UIN:uin.UIN:uin;" +
            "THTF:qualerex.THTF:thtf;DRTH:qualerex.Drth:drth;KSYCZJ:qualerex.KSYCZJ:ksyczj;LUYANJIE:qualerex.Luyanjie:luyanjie;" +
            "CRTEST:qualerex.CRTEST:crtest;CMEET:qualerex.Cmeet:cmeet;CMEET2:qualerex.CMEET2:cmeet2;PALLASA:qualerex.PALLASA:pallasa;" +
            "SDEPCI:qualerex.SDEPCI:sdepci;YCSP:qualerex.YCSP:ycsp;ITRIAN:qualerex.ITRIAN:itrian;CLOUDCLASSROOM:qualerex.CLOUDCLASSROOM:cloudclassroom;" +
            "TANGT:qualerex.Tangt:tangt;UCS:qualerex.Ucs:ucs;BAIHANG:qualerex.Baihang:baihang;INSPUR:qualerex.INSPUR:inspur;" +
            "HEALTH:qualerex.Health:health;CLOUDWO:qualerex.Cloudwo:cloudwo;028JDKJ:qualerex.C028jdkj:028jdkj;" +
            "58HUIYI:qualerex.C58huiyi:58huiyi;ANSTEEL:qualerex.Ansteel:ansteel;CDI:qualerex.Cdi:cdi;" +
            "GZYYINFO:qualerex.Gzyyinfo:gzyyinfo;HBSYXY:qualerex.Hbsyxy:hbsyxy;KATO:qualerex.Kato:kato;" +
            "MEASY:qualerex.Measy:measy;NETSEEING:qualerex.Netseeing:netseeing;RAOKER:qualerex.Raoker:raoker;" +
            "XIANFEI:qualerex.Xianfei:xianfei;XINFEI:qualerex.Xinfei:xinfei;HI:qualerex.Hi:hi;INLEE:qualerex.Inlee:inlee;" +
            "YSY:qualerex.Ysy:ysy;NEWLEARN:qualerex.NewLearn:newlearn;SUISHI:qualerex.Suishi:suishi;NETSEEING:qualerex.Netseeing:netseeing";
    /**
     * Declared above its static block because static initializers run in textual order, so the
     * block must follow this declaration. Keys come from the first field and values from the
     * second.
     */
    private static HashMap<String, String> mMeetingPackageNames = new HashMap<>();

    static {
        for (String str : MEETING.split(";")) {
            String[] arr = str.split(":");
            // Entries with fewer than three fields are skipped, including the empty segment a
            // doubled ';' would produce. Example: "CMEET2:qualerex.CMEET2:cmeet2" splits into
            // three parts and stores CMEET2 → qualerex.CMEET2.
            if (arr.length > 2) {
                // A repeated key, such as NETSEEING, overwrites the earlier entry. Here both
                // copies carry the same package, so the result is unchanged.
                mMeetingPackageNames.put(arr[0], arr[1]);
            }
        }
    }

    /**
     * The package fields often differ in case from MEETING (e.g. qualerex.Cloud vs
     * qualerex.QUALEREX), so the two tables cannot be merged.
     */
    private static final String MEETINGMGR = "QUALEREX:qualerex.QUALEREX:qualerex;BEXA:qualerex.BEXA:bexa;JST:qualerex.JST:jst;UIN:qualerex.UIN:uin;" +
            "THTF:qualerex.THTF:thtf;DRTH:qualerex.DRTH:drth;KSYCZJ:qualerex.KSYCZJ:ksyczj;LUYANJIE:qualerex.Luyanjie:luyanjie;" +
            "CRTEST:qualerex.CRTEST:crtest;CMEET:qualerex.Cmeet:cmeet;CMEET2:qualerex.CMEET2:cmeet2;PALLASA:qualerex.PALLASA:pallasa;" +
            "SDEPCI:qualerex.SDEPCI:sdepci;YCSP:qualerex.YCSP:ycsp;ITRIAN:qualerex.ITRIAN:itrian;CLOUDCLASSROOM:qualerex.CLOUDCLASSROOM:cloudclassroom;" +
            "TANGT:qualerex.TANGT:tangt;UCS:qualerex.Ucs:ucs;BAIHANG:qualerex.Baihang:baihang;INSPUR:qualerex.INSPUR:inspur;" +
            "HEALTH:qualerex.Health:health;CLOUDWO:qualerex.CLOUDWO:cloudwo;028JDKJ:qualerex.C028JDKJ:028jdkj;" +
            "58HUIYI:qualerex.C58HUIYI:58huiyi;ANSTEEL:qualerex.ANSTEEL:ansteel;CDI:qualerex.CDI:cdi;" +
            "GZYYINFO:qualerex.GZYYINFO:gzyyinfo;HBSYXY:qualerex.HBSYXY:hbsyxy;KATO:qualerex.KATO:kato;" +
            "MEASY:qualerex.MEASY:measy;NETSEEING:qualerex.NETSEEING:netseeing;RAOKER:qualerex.RAOKER:raoker;" +
            "XIANFEI:qualerex.XIANFEI:xianfei;XINFEI:qualerex.XINFEI:xinfei;HI:qualerex.HI:hi;INLEE:qualerex.INLEE:inlee;" +
            "YSY:qualerex.YSY:ysy;NEWLEARN:qualerex.NEWLEARN:newlearn;SUISHI:qualerex.SUISHI:suishi;" +
            "NETSEEING:qualerex.NETSEEING:netseeing";
    /**
     * Parsed the same way as the first table. Note that UIN maps to qualerex.UIN here but to
     * uin.UIN in MEETING.
     */
    private static HashMap<String, String> mMeetingMgrPackageNames = new HashMap<>();

    static {
        for (String str : MEETINGMGR.split(";")) {
            String[] arr = str.split(":");
            if (arr.length > 2) {
                // The same overwrite rule for repeated keys applies here as in the first table.
                mMeetingMgrPackageNames.put(arr[0], arr[1]);
            }
        }
    }

    /**
     * Lookup is case-sensitive. An unknown or null oem gives "" instead of null. Example:
     * "QUALEREX" gives "com.qualerex.CloudMeeting".
     */
    public static String getMeetingPackageName(String oem) {
        String packagePart = mMeetingPackageNames.get(oem);
        // TextUtils.isEmpty treats null as empty, so a missing key yields "" rather than the
        // concatenated "com.nullMeeting". Worked: "CMEET2" gives "com.qualerex.CMEET2Meeting".
        return TextUtils.isEmpty(packagePart) ? "" : "com." + packagePart + "Meeting";
    }

    /**
     * Same empty-string rule as above. Example: "QUALEREX" gives "com.qualerex.QUALEREXMgr".
     */
    public static String getMeetingMgrPackageName(String oem) {
        String packagePart = mMeetingMgrPackageNames.get(oem);
        // Worked: "UIN" gives "com.qualerex.UINMgr", while getMeetingPackageName("UIN") gives
        // "com.uin.UINMeeting". Callers therefore cannot derive one name from the other.
        return TextUtils.isEmpty(packagePart) ? "" : "com." + packagePart + "Mgr";
    }
}
