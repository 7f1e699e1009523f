/*
 * Round-trips a JSONObject through FileUtils inside a JUnit temporary folder: saveJSONFile writes
 * the name plus a .json suffix into a directory, fileExists checks the resulting path, and
 * loadJSONFile reads it back by the same directory and bare name.
 */
package net.lanrelor.pmlib.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.lanrelor.pmlib.AppManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Save a JSON object to name.json, find it, load it back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppManager.class)
public class FileUtilsTest {

    /**
     * TemporaryFolder creates a fresh directory before the test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void saveFindLoad() throws Exception {
        String dir = tmp.getRoot().getPath();
        JSONObject json = new JSONObject().put("name", "Palermo").put("level", 3);
        assertTrue(FileUtils.saveJSONFile(json, dir, "state"));
        // a missing folder: the save fails and says so
        assertFalse(FileUtils.saveJSONFile(json, new File(dir, "missing").getPath(), "state"));

        assertTrue(FileUtils.fileExists(new File(dir, "state.json").getPath()));
        // A directory path does not count as an existing file.
        assertFalse(FileUtils.fileExists(dir));
        // Loading takes the bare name and adds the suffix, matching the save.
        JSONObject back = FileUtils.loadJSONFile(dir, "state");
        assertEquals("Palermo", back.getString("name"));
        assertEquals(3, back.getInt("level"));
        // missing file: nothing to parse
        assertNull(FileUtils.loadJSONFile(dir, "other"));
    }
}
