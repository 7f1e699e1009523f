package net.lanrelor.pmlib.fs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to help resolving some utils functions
 */
public class FileUtils {

    /**
     * method check if file exists based on its location path
     *
     * @param path - file full path
     * @return - true or false based on file exists
     */
    public static boolean fileExists(String path) {
        File file = new File(path);

        // A directory at the path counts as not existing.
        return file.exists() && !file.isDirectory();
    }

    /**
     * method to combine path
     *
     * @param path - root path
     * @param name - file name
     * @return combined path
     */
    private static String combinePath(String path, String name) {
        File file = new File(path);

        // File adds a separator between path and name only where needed.
        return new File(file, name).getPath();
    }

    /**
     * method to save json to file
     *
     * @param json - json data
     * @param path - file location path
     * @param name - name of file
     * @return - true when saved, false when the file could not be written
     */
    public static boolean saveJSONFile(JSONObject json, String path, String name) {
        try {
            // ".json" is always appended to name. FileWriter replaces any existing file. An
            // IOException is printed and reported as false.
            String fileName = combinePath(path, name + ".json");
            FileWriter file = new FileWriter(fileName);
            try {
                file.write(json.toString());
                file.flush();
            } finally {
                file.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * method to load json file
     *
     * @param path - file location path
     * @param name - name of file
     * @return - loaded json object
     */
    public static JSONObject loadJSONFile(String path, String name) {
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            String fileName = combinePath(path, name + ".json");

            File filePath = new File(fileName);
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            // readLine drops line endings, so lines are joined without newlines. JSON treats
            // newlines only as whitespace.
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // After a read error, whatever was read so far (possibly nothing) is still parsed.
        return parseJSON(sb.toString());
    }

    /**
     * method to parse string value to json object
     *
     * @param data - string with json data
     * @return - json object from data
     */
    private static JSONObject parseJSON(String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null when data is not valid JSON, which includes an empty string.
        return json;
    }
}
