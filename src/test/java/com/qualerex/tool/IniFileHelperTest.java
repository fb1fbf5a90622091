/*
 * Checks IniFileHelper's path-based calls against real files in a temporary folder. Values written
 * and deleted through the helper are confirmed by parsing the file again with a new IniFile. The
 * second test covers the parser's rules: comments, stray keys, trimmed names and '=' inside
 * values. It also covers empty names and missing entries, where reads give "" and writes or
 * deletes return false.
 */
package com.qualerex.tool;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniFileHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keysAndSectionsSurviveAFreshRead() throws Exception {
        String path = new File(tmp.getRoot(), "meeting.ini").getPath();
        // The file does not exist yet, and the first Set still returns true.
        assertTrue(IniFileHelper.SetInifileString("net", "host", "127.0.0.1", path));
        assertTrue(IniFileHelper.SetInifileString("net", "port", "8080", path));
        assertTrue(IniFileHelper.SetInifileString("user", "name", "ann", path));
        assertTrue(IniFileHelper.SetInifileString("user", "lang", "en", path));
        assertEquals("ann", IniFileHelper.GetInifileString("user", "name", path));
        assertTrue(IniFileHelper.DelInifileKey("net", "host", path));
        HashMap<String, String> net = new HashMap<>();
        // Fills the map with the section's remaining keys and returns true because the section
        // exists.
        assertTrue(IniFileHelper.GetIniFileSection(path, "net", net));
        assertEquals(Map.of("port", "8080"), net);
        assertTrue(IniFileHelper.DelInifileSection("user", path));

        // A new IniFile rereads the disk, which proves each change was saved and not only held in
        // memory.
        IniFile fresh = new IniFile(new File(path));
        assertEquals("8080", fresh.get("net", "port"));
        assertNull(fresh.get("net", "host"));
        assertNull(fresh.get("user"));
    }

    @Test
    public void emptyNamesMissingEntriesAndFileRules() throws Exception {
        File file = tmp.newFile("rules.ini");
        // Covers ';' and '#' comments, a key before any header, padded names and a value
        // containing '='.
        Files.writeString(file.toPath(), "; note\n# note\nstray=1\n\n[ a ]\n k = v \n[b]\nx=1=2\n");
        String path = file.getPath();
        assertEquals("v", IniFileHelper.GetInifileString("a", "k", path));
        assertEquals("1=2", IniFileHelper.GetInifileString("b", "x", path));
        // The stray key came before any header, so it belongs to no section and reads as "".
        assertEquals("", IniFileHelper.GetInifileString("a", "stray", path));
        assertEquals("", IniFileHelper.GetInifileString("a", "", path));
        // An empty path also gives "" rather than an exception.
        assertEquals("", IniFileHelper.GetInifileString("a", "k", ""));
        assertFalse(IniFileHelper.SetInifileString("", "k", "v", path));
        assertFalse(IniFileHelper.DelInifileKey("a", "", path));
        assertFalse(IniFileHelper.DelInifileSection("", path));
        // A missing section returns false.
        assertFalse(IniFileHelper.GetIniFileSection(path, "none", new HashMap<>()));
    }
}
