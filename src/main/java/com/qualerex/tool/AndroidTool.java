/*
 * Stateless static helpers over the platform. They run shell commands through Runtime.exec, log
 * any failure through CRLog and map it to a neutral return value. They also check whether a
 * package or an intent target is installed, and read display density and the active network type.
 * The command helpers block the caller until the process exits.
 */
package com.qualerex.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class AndroidTool {
    private static final String TAG = "AndroidTool";

    /**
     * Runs the command and waits for it to end.
     */
    public static void runCommand(String command) {
        try {
            // exec(String) splits the command on whitespace and runs no shell, so pipes, redirects
            // and quoting are not interpreted.
            Runtime.getRuntime().exec(command).waitFor();
        } catch (Exception e) {
            CRLog.w(TAG + " runCommand " + command + " ex:" + e.getMessage());
        }
    }

    /**
     * Returns what the command printed.
     */
    public static String execCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // Stdout is read to end-of-stream before waitFor, so a process that fills its pipe is
            // drained rather than waited on.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            process.waitFor();
            return out.toString();
        } catch (Exception e) {
            CRLog.w(TAG + " execCommand " + command + " ex:" + e.getMessage());
            // Any exception gives "", the same as a command that printed nothing.
            return "";
        }
    }

    /**
     * Writes the commands to an su shell; returns its exit code, 0 for success.
     */
    public static int suCommand(ArrayList<String> commands) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Each command goes to the su shell as its own line, and the trailing exit ends
                // the shell so that waitFor can return its status.
                os.writeBytes(command + "\n");
            }
            os.writeBytes("exit\n");
            os.flush();
            return process.waitFor();
        } catch (Exception e) {
            CRLog.w(TAG + " suCommand ex:" + e.getMessage());
            // -1 means su could not be started or written to, which is outside the 0 to 255 range
            // of a shell exit code.
            return -1;
        }
    }

    public static boolean checkApkExist(Context context, String packageName) {
        try {
            // Flags 0 requests no extra package info, so only NameNotFoundException decides the
            // answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether an activity answers the intent.
     */
    public static boolean checkApkExist(Context context, Intent intent) {
        // Only activities are matched, so a package that offers just services or receivers for the
        // intent gives false.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static String getAppPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static float screenDpi(Context context) {
        // densityDpi is an integer bucket widened to float, such as 320, and screenScale is the
        // matching ratio, for example 320 / 160 = 2.0.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float screenScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The active network's type name, "" with none.
     */
    public static String getNetworkTypeStr(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is connected, which is the "" case.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }
}
