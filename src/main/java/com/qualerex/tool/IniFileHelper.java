/*
 * Reads and writes key/value settings in INI files by path, keeping one parsed IniFile per file in
 * a static cache so that each file is parsed at most once per process. Every public method is
 * synchronized on the class, checks its names, loads through LoadIniFile, and write operations
 * save the whole file at once. Failures are logged and come back as an empty string or false
 * instead of exceptions.
 */
package com.qualerex.tool;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IniFileHelper {

    private static final String TAG = "IniFileHelper";
    
    /**
     * File equality compares path strings, so "a.ini" and "./a.ini" get separate cache entries
     * that do not see each other's changes.
     */
    private static HashMap<File, IniFile> mIniFiles = new HashMap<File, IniFile>();

    /**
     * Not synchronized itself; it relies on the class lock held by its public callers. A missing
     * file is first created empty. It returns null if creation fails or parsing throws, and failed
     * loads are not cached, so the next call tries again.
     */
    private static IniFile LoadIniFile(String fileName) {
        
        File file = new File(fileName);

        if (mIniFiles.containsKey(file)) {
            return mIniFiles.get(file);
        }

        Log.w(TAG, "LoadIniFile fileName:" + fileName);

        try {
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        }
        catch (IOException e) {
            Log.w(TAG, "LoadIniFile fileName:" + fileName + " ex:" + e.getMessage());
            return null;
        }

        IniFile iniFile = null;
        
        try {
            
            iniFile = new IniFile(file);
            mIniFiles.put(file, iniFile);
        }
        catch (Exception e) {
            Log.w(TAG, "LoadIniFile Exception iniFile:" + iniFile + " fileName:" + fileName);
        }
        
        return iniFile;
    }

    /**
     * Returns "" for empty arguments, a file that cannot be loaded, a missing key or any
     * exception; a stored value is turned into text with toString.
     */
    public static synchronized String GetInifileString(String grpName, String keyName, String fileName) {
        String rslt = "";

        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(grpName) || TextUtils.isEmpty(keyName)) {
            return rslt;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (iniFile == null) {
            return rslt;
        }
        
        try {
            Object obj = iniFile.get(grpName, keyName);
            if (obj != null) {
                rslt = obj.toString();
            }
        }
        catch (Exception e) {
            Log.w(TAG, "GetInifileString Exception iniFile:" + iniFile + " fileName:" + fileName);
        }
        
        return rslt;
    }

    /**
     * The value is set in the cached object before saving, so if save throws, later reads still
     * return the new value even though the file does not hold it.
     */
    public static synchronized boolean SetInifileString(String grpName, String keyName, String val,
            String fileName) {

        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(grpName) || TextUtils.isEmpty(keyName)) {
            Log.w(TAG, "SetInifileString grpName:" + grpName + " keyName:" + keyName + " fileName:" + fileName);
            return false;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (iniFile == null) {
            Log.w(TAG, "SetInifileString iniFile:" + iniFile + " fileName:" + fileName);
            return false;
        }

        try {
            iniFile.set(grpName, keyName, val);
            iniFile.save();
            return true;
        }
        catch (Exception e) {
            Log.w(TAG, "SetInifileString Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return false;
    }
    
    /**
     * Removes one key and saves the file right away; returns false on empty names, load failure or
     * any exception.
     */
    public static synchronized boolean DelInifileKey(String grpName, String keyName, String fileName) {
        
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(grpName) || TextUtils.isEmpty(keyName)) {
            return false;
        }
        
        IniFile iniFile = LoadIniFile(fileName);
        if (iniFile == null) {
            return false;
        }
        
        try {
            iniFile.remove(grpName, keyName);
            iniFile.save();
            return true;
        }
        catch (Exception e) {
            Log.w(TAG, "DelInifileKey Exception iniFile:" + iniFile + " fileName:" + fileName);
        }
        
        return false;
    }
    
    /**
     * Removes a whole section and saves the file right away; returns false on empty names, load
     * failure or any exception.
     */
    public static synchronized boolean DelInifileSection(String grpName, String fileName) {

        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(grpName)) {
            return false;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (iniFile == null) {
            return false;
        }

        try {
            iniFile.remove(grpName);
            iniFile.save();
            return true;
        }
        catch (Exception e) {
            Log.w(TAG, "DelInifileSection Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return false;
    }

    /**
     * Copies every key of the section into data as a string, adding to or overwriting entries
     * already there. Any exception returns false, and entries copied before it stay in data.
     */
    public static synchronized boolean GetIniFileSection(String fileName, String sectionName,
            HashMap<String, String> data) {

        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(sectionName)) {
            return false;
        }

        IniFile iniFile = LoadIniFile(fileName);
        if (iniFile == null) {
            return false;
        }

        try {
            Map<String, Object> values = iniFile.get(sectionName).getValues();
            
            for (String key : values.keySet()) {
                data.put(key, values.get(key).toString());
            }
            
            return true;
        }
        catch (Exception e) {
            Log.w(TAG, "GetIniFileSection Exception iniFile:" + iniFile + " fileName:" + fileName);
        }

        return false;
    }
}
