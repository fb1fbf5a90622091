/*
 * Parses an ini file into ordered sections of key/value maps, and lets callers read, change and
 * delete entries in memory. save() writes the whole structure back. Nothing reaches disk until
 * save, which rewrites the file from the maps and so drops comments, blank lines and any lines the
 * parser skipped. The constructor reads the file, so the file must already exist.
 */
package com.qualerex.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini file: "[section]" headers and "key=value" lines, kept in file order. Blank lines and
 * lines starting with ';' or '#' are skipped.
 */
public class IniFile {

    public static class Section {
        /**
         * Values are Objects so that set can store any type; save writes them through string
         * concatenation, and a reload gives them back as Strings.
         */
        private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

        public Map<String, Object> getValues() {
            // Returns the live map, so changes made through it are written by the next save.
            return mValues;
        }
    }

    private final File mFile;
    private final Map<String, Section> mSections = new LinkedHashMap<String, Section>();

    public IniFile(File file) throws IOException {
        mFile = file;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            Section section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Section names are trimmed, so "[ a ]" and "[a]" are the same section, and a
                    // repeated header adds to the existing one.
                    section = addSection(line.substring(1, line.length() - 1).trim());
                } else if (section != null && eq > 0) {
                    // Splits on the first '=', so "x=1=2" gives key x and value "1=2"; a later
                    // duplicate key overwrites the earlier value.
                    section.mValues.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
    }

    private Section addSection(String name) {
        // The lookup comes first so that set and repeated headers reuse an existing section and
        // keep its place in file order.
        Section section = mSections.get(name);
        if (section == null) {
            section = new Section();
            mSections.put(name, section);
        }
        return section;
    }

    public Object get(String section, String key) {
        Section s = mSections.get(section);
        // Returns null for a missing section and for a missing key alike.
        return s == null ? null : s.mValues.get(key);
    }

    public Section get(String section) {
        return mSections.get(section);
    }

    public void set(String section, String key, Object value) {
        // Creates the section if needed; a new key goes at the end, and an existing key keeps its
        // position while its value changes.
        addSection(section).mValues.put(key, value);
    }

    public void remove(String section, String key) {
        Section s = mSections.get(section);
        if (s != null) {
            s.mValues.remove(key);
        }
    }

    public void remove(String section) {
        // Drops the section with all its keys; the file changes only at the next save.
        mSections.remove(section);
    }

    public void save() throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(mFile), "UTF-8");
        try {
            for (Map.Entry<String, Section> section : mSections.entrySet()) {
                // Each section is written as its header, its key=value lines and a blank line, so
                // an empty section is kept as a bare header.
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, Object> value : section.getValue().mValues.entrySet()) {
                    writer.write(value.getKey() + "=" + value.getValue() + "\n");
                }
                writer.write("\n");
            }
        } finally {
            writer.close();
        }
    }
}
